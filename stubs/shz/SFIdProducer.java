// Stand-in for the maker's core library.
package shz;

public class SFIdProducer implements IdProducer<Long, SFIdProducer.IdInfo> {
    private static final long EPOCH = 1577836800000L;
    private final IdInfo info;
    private long lastTime = -1L;
    private long sequence;

    public SFIdProducer(IdInfo info) {
        this.info = info;
    }

    @Override
    public synchronized Long next() {
        long time = Math.max(System.currentTimeMillis(), lastTime);
        if (time > lastTime) sequence = 0;
        else if ((sequence = (sequence + 1) & 4095) == 0) time++;
        lastTime = time;
        return (time - EPOCH) << 22 | (info.datacenterId & 31) << 17 | (info.workerId & 31) << 12 | sequence;
    }

    public record IdInfo(long workerId, long datacenterId) {
    }
}
