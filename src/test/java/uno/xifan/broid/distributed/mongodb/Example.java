package uno.xifan.broid.distributed.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Runs the client on mongo-java-server, an in-memory stand-in for MongoDB: for each namespace
 * given, prints its node id, its next sequence number and a block of ten.
 */
public class Example {
    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        try (MongoClient mongo = MongoClients.create(server.bindAndGetConnectionString())) {
            MongodbCentralServiceClient client = new MongodbCentralServiceClient(mongo, "example");
            for (String namespace : args) {
                System.out.println(namespace + ": node " + client.allocateNodeId(namespace, 10)
                        + ", next " + client.nextSequence(namespace, 64)
                        + ", block " + client.allocateSequenceBlock(namespace, 10, 64));
            }
        } finally {
            server.shutdownNow();
        }
    }
}
