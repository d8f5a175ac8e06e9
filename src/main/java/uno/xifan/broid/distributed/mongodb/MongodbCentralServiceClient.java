/*
 * Hands out node ids and sequence numbers per namespace, keeping one MongoDB document per
 * namespace keyed by _id in two collections. A node id is read back if stored, otherwise a
 * candidate is upserted with setOnInsert so the first stored value persists. Single sequence
 * values and blocks both advance the same "value" counter atomically with $inc, so they draw from
 * one shared series. Every result is cut to its low bits.
 */
package uno.xifan.broid.distributed.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import java.util.Objects;

import org.bson.Document;

import uno.xifan.broid.distributed.api.CentralServiceClient;

public class MongodbCentralServiceClient implements CentralServiceClient {
    private final MongoCollection<Document> node, seq;

    public MongodbCentralServiceClient(MongoClient client, String database) {
        Objects.requireNonNull(client, "client");
        MongoDatabase db = client.getDatabase(database);
        this.node = db.getCollection("broid_node");
        this.seq = db.getCollection("broid_sequence");
    }

    @Override
    public long allocateNodeId(String namespace, int bits) {
        // 根据位数计算掩码 (例如 bits=10 -> mask=1023)
        long mask = (bits >= 64) ? -1L : ((1L << bits) - 1);
        Document found = node.find(Filters.eq("_id", namespace)).first();
        if (found != null) {
            // The stored id is masked with this call's bits, so a smaller bits value returns only
            // its low bits.
            return ((Number) found.get("node_id")).longValue() & mask;
        } else {
            long candidate = (System.nanoTime() ^ Thread.currentThread().getId()) & mask;
            // A call that stores first wins; a call at the same moment takes the stored id.
            Document stored = node.findOneAndUpdate(Filters.eq("_id", namespace), Updates.setOnInsert("node_id", candidate),
                    new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
            return ((Number) stored.get("node_id")).longValue() & mask;
        }
    }

    @Override
    public long nextSequence(String namespace, int bits) {
        Document updated = seq.findOneAndUpdate(
            Filters.eq("_id", namespace),
            Updates.inc("value", 1L),
            new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER)
        );
        // AFTER yields the incremented count, and subtracting one gives the pre-increment value,
        // so a new namespace starts at 0; e.g. stored 5 after the increment returns 4.
        long v = ((Number) updated.getOrDefault("value", 1L)).longValue() - 1L;
        // 计算截断掩码
        long mask = (bits >= 64) ? -1L : ((1L << bits) - 1);
        return v & mask;
    }

    @Override
    public SequenceRange allocateSequenceBlock(String namespace, long blockSize, int bits) {
        if (blockSize <= 0) throw new IllegalArgumentException("blockSize must be > 0");
        Document updated = seq.findOneAndUpdate(
                Filters.eq("_id", namespace),
                Updates.inc("value", blockSize),
                new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.BEFORE)
        );
        long start = 0L;
        // BEFORE yields null when the upsert creates the document, so the first block starts at 0;
        // e.g. value 200 and blockSize 100 give 200..299.
        if (updated != null) {
            start = ((Number) updated.getOrDefault("value", 0L)).longValue();
        }
        long end = start + blockSize - 1;
        // 截断范围
        long mask = (bits >= 64) ? -1L : ((1L << bits) - 1);
        long mStart = start & mask;
        long mEnd = end & mask;
        // With bits=8, start 250 and blockSize 10, end 259 masks to 3, so the range is clamped to
        // 250..255, shorter than requested.
        if (mEnd < mStart) mEnd = mask; // 只有当跨界时才修正
        return new SequenceRange(mStart, mEnd);
    }

}
