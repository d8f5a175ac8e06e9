/*
 * Runs MongodbCentralServiceClient on a fresh in-memory mongo-java-server per test, so no ids or
 * counters carry over between tests. Node ids must persist per namespace and agree under
 * concurrent first calls; sequences and blocks share one counter per namespace, cut to the
 * requested bit width.
 */
package uno.xifan.broid.distributed.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uno.xifan.broid.distributed.api.CentralServiceClient.SequenceRange;

public class MongodbCentralServiceClientTest {
    private MongoServer server;
    private MongoClient mongo;
    private MongodbCentralServiceClient client;

    @Before
    public void start() {
        server = new MongoServer(new MemoryBackend());
        mongo = MongoClients.create(server.bindAndGetConnectionString());
        client = new MongodbCentralServiceClient(mongo, "test");
    }

    @After
    public void stop() {
        mongo.close();
        server.shutdownNow();
    }

    @Test
    public void nodeIdIsKeptPerNamespace() {
        long id = client.allocateNodeId("a", 64);
        // A second client on the same database name returns the same id, so the id comes from
        // storage, not from instance state.
        assertEquals(id, new MongodbCentralServiceClient(mongo, "test").allocateNodeId("a", 64));
        // Asking for 10 bits gives the low ten bits of the stored id, since 1023 is 2^10 minus 1.
        assertEquals(id & 1023, client.allocateNodeId("a", 10));
    }

    @Test
    public void firstNodeIdCallsAtOnceAgree() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        for (int i = 0; i < 50; i++) {
            String namespace = "n" + i;
            // The barrier lets both calls start together, and a fresh namespace each round makes
            // every round a first call.
            CyclicBarrier barrier = new CyclicBarrier(2);
            Callable<Long> call = () -> {
                barrier.await();
                return client.allocateNodeId(namespace, 64);
            };
            Future<Long> first = pool.submit(call), second = pool.submit(call);
            assertEquals(first.get(), second.get());
        }
        pool.shutdown();
    }

    @Test
    public void sequenceCountsPerNamespace() {
        assertEquals(0, client.nextSequence("a", 64));
        assertEquals(1, client.nextSequence("a", 64));
        assertEquals(0, client.nextSequence("b", 64));
    }

    @Test
    public void blocksFollowOneAnotherAndTheSequence() {
        assertEquals(new SequenceRange(0, 9), client.allocateSequenceBlock("a", 10, 64));
        assertEquals(new SequenceRange(10, 14), client.allocateSequenceBlock("a", 5, 64));
        assertEquals(15, client.nextSequence("a", 64));
    }

    @Test
    public void maskedBlockEndStopsAtTheMaskAndSequenceWraps() {
        // Fourteen numbers at 4 bits take 0 to 13, leaving the counter at 14.
        client.allocateSequenceBlock("a", 14, 4);
        // The end would be 17 but stops at 15, the 4-bit maximum.
        assertEquals(new SequenceRange(14, 15), client.allocateSequenceBlock("a", 4, 4));
        // The counter has moved on to 18, and 18 masked to four bits is 2.
        assertEquals(2, client.nextSequence("a", 4));
    }

    @Test
    public void emptyBlockIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> client.allocateSequenceBlock("a", 0, 64));
    }
}
