/**
 * A sound entry of /audio (soundEntries[id]): its attributes and the file offset of its data, which
 * an alias shares with its parent entry. The data itself is loaded into objectPool[id].
 */
final class Sprite {
    private final int id;
    private final int priority;
    private final int channel;
    /**
     * Percent; Animation.setVolume multiplies the requested level by it.
     */
    private final int volume;
    private final boolean loop;
    private final boolean repeat;
    private final int parentIndex;
    /**
     * An alias carries its parent's offset, so both read the same data.
     */
    private final int offset;

    /**
     * channel is 0 for effects and 1 or 2 for the two channels that hold one sound at a time;
     * a looping entry is started again after it ends, a repeating one loops inside the player.
     */
    Sprite(int id, int priority, int channel, int volume, boolean loop, boolean repeat,
            int parentIndex, int offset) {
        this.id = id;
        this.priority = priority;
        this.channel = channel;
        this.volume = volume;
        this.loop = loop;
        this.repeat = repeat;
        this.parentIndex = parentIndex;
        this.offset = offset;
    }

    public int getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public int getChannel() {
        return channel;
    }

    /** The entry's own level in percent, which scales the volume it is played at. */
    public int getVolume() {
        return volume;
    }

    /**
     * Animation never reads this flag; only repeat changes how the player loops.
     */
    public boolean isLooping() {
        return loop;
    }

    /**
     * Animation plays such an entry with loop count -1, and it never reports finished.
     */
    public boolean isRepeating() {
        return repeat;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public int getOffset() {
        return offset;
    }
}
