/*
 * Declares per-namespace allocation of node ids, single sequence numbers and sequence ranges, each
 * given a bit width.
 */
package uno.xifan.broid.distributed.api;

public interface CentralServiceClient {
    long allocateNodeId(String namespace, int bits);

    long nextSequence(String namespace, int bits);

    SequenceRange allocateSequenceBlock(String namespace, long blockSize, int bits);

    record SequenceRange(long start, long end) {
    }
}
