import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    public static AppTHQswcw instance;

    public static Display display;

    public static final Object lock = new Object();

    public static int screenWidth;

    public static Graphics graphics;
    public static int tickCount;

    public static int frameDelay2 = 70;

    public static byte[] buffer;

    private static int internalValue;
    public static final int[] intTable = new int[129];
    public static int[] loadStats;
    public static final byte[] byteTable;
    public static int eventCount;
    public static int[] intArray;
    public static String textValue;
    public static int counter;
    public static int selection;
    public static int status;
    public static int phase;
    public static byte[][] byteBlocks;
    public static int level;
    public static int originX;
    public static int originY;
    public static int depth;
    public static final int baseValue;
    public static final int[] constTable;
    public static int cursor;
    public static int limit;
    public static int step;
    public static int total;
    public static int marker;
    public static boolean enabled;
    public static int timer;
    public static boolean active;
    public static int interval;
    public static byte[] primaryBytes;
    public static byte[] secondaryBytes;
    public static int rangeStart;
    public static int rangeEnd;

    // command word: kind (bits 28-31), sound id (bits 22-27), two arguments (bits 15-21 and 0-14)
    private static final void clearCommands(int count, int type, int id) {
        // Zeroes every queued command in slots 0..count-1 that matches both filters; -1 for type
        // or id matches anything. Zeroed slots are compacted away later by update().
        for (int i = 0; i < count; i++) {
            // The kind is read with a signed shift, so a word with bit 31 set yields a negative
            // kind and matches no positive type. Kinds used here stay below 8.
            if ((type == -1 || ((colorTable3[i]
                    & 0xf0000000) >> 28) == type)
                    && (id == -1 || ((colorTable3[i] & 0xfc00000) >> 22) == id)) {
                colorTable3[i] = 0;
            }
        }
    }

    private static final void reportCommands() {
        int count = commandCount;
        // Walks newest to oldest so a later stop or stop-all cancels only the commands queued
        // before it. Example: queue [play 3, stop 3] zeroes the play at slot 0 before
        // executeCommands runs.
        for (int i = count - 1; i >= 0; i--) {
            int kind = (colorTable3[i] & 0xf0000000) >> 28;
            int id;
            // Id 63 is the all-ones value of the 6-bit id field and acts as "any sound"; it
            // becomes -1 so clearCommands matches every id.
            if ((id = ((colorTable3[i] & 0xfc00000) >> 22)) == 63)
                id = -1;
            System.out.println(" (_soundCommands[i] & COMMAND_MASK_CMD) >> COMMAND_SHIFT_CMD = " + kind);
            switch (kind) {
                case 2: clearCommands(i, 2, id); break;
                // A channel stop (kind 5) also zeroes every earlier play of kind 2 regardless of
                // id, then earlier stops of the same id.
                case 5: clearCommands(i, 2, -1);
                        clearCommands(i, 5, id); break;
                // Kind 7 (stop everything) zeroes every earlier command of any kind.
                case 7: clearCommands(i, -1, -1); break;
                default: break;
            }
        }
    }

    /**
     * Runs the surviving commands oldest first. A play that cannot start yet keeps its word and is
     * retried next update(); stops and stop-all are always consumed.
     */
    private static final void executeCommands() {
        int count = commandCount;
        for (int i = 0; i < count; i++) {
            System.out.println(" (_soundCommands[i] & COMMAND_MASK_CMD) >> COMMAND_SHIFT_CMD = "
                            + ((colorTable3[i] & 0xf0000000) >> 28));
            switch ((colorTable3[i] & 0xf0000000) >> 28) {
                case 2:
                    // tryPlay returns false when the command should be kept and retried, for
                    // example while paused with a looping sound.
                    if (tryPlay(colorTable3[i])) colorTable3[i] = 0;
                    break;
                case 5:
                    stopCommand(colorTable3[i]);
                    colorTable3[i] = 0;
                    break;
                case 7:
                    stopAllPlayers();
                    colorTable3[i] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-frame sound step. It first resolves the queue, then compacts it, then restarts finished
     * looping sounds, and finally clears the per-frame dirty flags.
     */
    public static final void update() {
        if (commandCount != 0) {
            reportCommands();
            executeCommands();
            // Compaction: zeroed slots are removed by shifting the tail left, and commandCount is
            // rebuilt as the number of non-zero words kept. Example: [A,0,B] with count 3 becomes
            // [A,B,0] with commandCount 2.
            int count = commandCount;
            commandCount = 0;
            for (int i = 0; i < count; i++) {
                if (colorTable3[i] == 0) {
                    for (int j = i + 1; j < count; j++)
                        colorTable3[j - 1] = colorTable3[j];
                    colorTable3[count - 1] = 0;
                    count--;
                    // The slot index steps back so that the word just shifted into slot i is
                    // examined as well.
                    i--;
                } else {
                    commandCount++;
                }
            }
        }
        for (int i = 0; i < 1; i++) {
            Animation player = sprites[i];
            if (player != null && player.sound != null) {
                // A looping sound whose player has finished is restarted after more than 1000
                // time-base units. lastTime2 holds the moment the wait began and is reset after
                // the restart.
                if (player.isFinished() && player.sound.isLooping()) {
                    if (lastTime2 == 0) lastTime2 = getTimeBase();
                    if (getTimeBase() - lastTime2 > 1000) {
                        int channel = player.sound.getChannel();
                        int soundId = player.sound.getId();
                        int volume = player.volume;
                        // The restart is a stop of kind 4+channel followed by a play of kind
                        // 1+channel, carrying the player's current volume.
                        stopCommand(packCommand(4 + channel, soundId, 0, 0));
                        tryPlay(packCommand(1 + channel, soundId, volume, 0));
                        lastTime2 = 0;
                    }
                }
            }
            Animation shield = sprites[i];
            if (shield != null) shield.updateMelee(true);
        }
        for (int i = 0; i < 3; i++)
            channelDirty[i] = false;
    }

    private static final boolean isChannelOn(int channel) {
        return channelEnabled[channel];
    }

    private static final void stopAllPlayers() {
        for (int i = 0; i < 1; i++) {
            if (sprites[i] != null && sprites[i].updateMelee(true)) {
                sprites[i].stop();
            }
        }
        channelSound[1] = -1;
    }

    /**
     * Tries to start or re-volume the sound in a play command. True means the command is done and
     * its slot may be cleared; false means keep it queued. Field layout: id bits 22-27, volume x
     * bits 15-21, y bits 0-14.
     */
    private static final boolean tryPlay(int cmd) {
        int id = (cmd & 0xfc00000) >> 22;
        int x = (cmd & 0x3f8000) >> 15;
        int y = (cmd & 0x7fff) >> 0;
        int kind = ((cmd & 0xf0000000) >> 28);
        // Play kinds 1..3 map to channels 0..2.
        int channel = kind - 1;
        // A play for an id with no loaded entry is dropped, not retried.
        if (spriteSlots[id] == null) return true;
        if (kind == 1) {
            // Channel-0 plays made while paused are discarded rather than kept.
            if (paused4) return true;
        } else {
            // The sound already owns channel 1 or 2, so only its volume changes; nothing restarts.
            if (id == channelSound[1] || id == channelSound[2]) {
                if (paused4) return false;
                Animation player;
                if ((player = findPlayerFor(id)) != null) {
                    player.setVolume(x);
                    return true;
                }
                return false;
            }
            for (int i = 0; i < 1; i++) {
                Animation player = sprites[i];
                if (player != null
                        && player.updateMelee(true)
                        && player.sound.getId() == id) {
                    findPlayerFor(id).setVolume(x);
                    channelSound[channel] = id;
                    return true;
                }
            }
        }
        // A channel that is paused, disabled or in state 0 drops one-shot sounds but keeps looping
        // ones queued so they start once the channel is active.
        if (paused4 || !isChannelActive(channel)) {
            if (!spriteSlots[id].isLooping()) return true;
            return false;
        }
        // On channels 1 and 2, the current sound keeps playing if its priority is higher than the
        // new one's.
        if (channel != 0) {
            if (channelSound[channel] != -1) {
                Animation player;
                player = findPlayerFor(channelSound[channel]);
                if (player.getPriority() > spriteSlots[id].getPriority()) return true;
            }
        }
        Animation free = null;
        // A player that is idle and already holds this sound is replayed directly. Otherwise the
        // first idle player becomes the candidate; failing that, findFreePlayer may evict one that
        // is busy.
        for (int i = 0; i < 1; i++) {
            Animation player = sprites[i];
            if (player != null && !player.updateMelee(true)) {
                Sprite current = player.sound;
                if (current == spriteSlots[id]) {
                    if (player.play(y, x)) {
                        if (channel != 0) channelSound[channel] = id;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    free = player;
                }
            }
        }
        if (free == null) free = findFreePlayer(id);
        if (free != null) {
            free.setSound(spriteSlots[id]);
            if (free.play(y, x)) {
                if (channel != 0)
                    channelSound[channel] = id;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Stops playing players on channel kind-4 whose id matches, with 63 matching any. It also
     * clears the channel's owner for channels 1 and 2.
     */
    private static final void stopCommand(int cmd) {
        int id = (cmd & 0xfc00000) >> 22;
        int kind = ((cmd & 0xf0000000) >> 28);
        int channel = kind - 4;
        for (int i = 0; i < 1; i++) {
            Animation player = sprites[i];
            if (player != null && player.updateMelee(true)
                    && player.sound.getChannel() == channel
                    && (id == 63 || player.sound.getId() == id)) {
                player.stop();
            }
        }
        if (channel != 0) channelSound[channel] = -1;
    }

    private static boolean canPlay(int kind, int index) {
        if (spriteSlots[index] == null) return false;
        if ((kind == 1) && isSelected(index)) return true;
        if ((kind == 2) && isLocked2(index)) return true;
        if ((kind == 0) && isIdle(index)) return true;
        return false;
    }

    /**
     * Picks a busy player to evict for sound id: the lowest-priority one allowed by the channel
     * rules. Channel-0 victims may tie with the target's priority; a non-channel-0 victim must be
     * strictly lower than a channel-0 target.
     */
    private static final Animation findFreePlayer(int id) {
        Sprite target;
        int targetDuration = (target = spriteSlots[id]).getPriority();
        int targetKind = target.getChannel();
        int best = -1;
        int bestDuration = Integer.MAX_VALUE;
        for (int i = 0; i < 1; i++) {
            if (sprites[i] != null && sprites[i].updateMelee(true)) {
                int duration = sprites[i].getPriority();
                int kind;
                if (((kind = sprites[i].sound.getChannel()) == 0
                        && duration <= targetDuration && duration <= bestDuration)
                        || (kind != 0 && targetKind == 0 && duration < targetDuration && duration < bestDuration)
                        || (kind != 0 && targetKind != 0 && duration <= targetDuration && duration < bestDuration)) {
                    best = i;
                    bestDuration = duration;
                }
            }
        }
        if (best != -1) {
            boolean looping = sprites[best].sound.isLooping();
            int soundId = sprites[best].sound.getId();
            int channel = sprites[best].sound.getChannel();
            int volume = sprites[best].volume;
            stopCommand(packCommand(4 + channel, soundId, 0, 0));
            // An evicted looping sound from another channel is queued again to restart, unless the
            // queue already holds a stop-all, a stop for that channel, or a play of that same
            // sound.
            if (looping && channel != targetKind) {
                boolean requeue = true;
                for (int i = 0; i < commandCount; i++) {
                    int cmdKind = (colorTable3[i] & 0xf0000000) >> 28;
                    int cmdId = (colorTable3[i] & 0xfc00000) >> 22;
                    if (cmdKind == 7
                            || (cmdKind == 4 + channel && (cmdId == -1 || cmdId == soundId))
                            || (cmdKind == 1 + channel && cmdId == soundId)) {
                        requeue = false;
                        break;
                    }
                }
                if (requeue) pushCommand(1 + channel, soundId, volume, 0);
            }
            return sprites[best];
        } else {
            return null;
        }
    }

    /**
     * Sets a channel's volume state. Moving between 0 and non-zero turns the channel off or on; a
     * change between two non-zero levels only marks it dirty for this frame.
     */
    private static final void setChannel(int state, int channel) {
        if (channelState[channel] == state) return;
        int old = channelState[channel];
        if (state == 0 && old != 0) {
            setChannelOn(false, channel);
            channelState[channel] = state;
        } else if (state != 0 && old == 0) {
            channelSavedState[channel] = state;
            setChannelOn(true, channel);
        } else {
            channelDirty[channel] = true;
            channelState[channel] = state;
        }
    }

    public static Animation createPlayer() {
        return new SimpleSoundPlayer();
    }

    private static int commandCount;
    private static final int[] colorTable3 = new int[16];
    public static final Object[] objectPool = new Object[20];
    public static final Sprite[] spriteSlots = new Sprite[20];
    public static final Animation[] sprites = new Animation[1];

    private static boolean[] channelEnabled = { false, true, false };
    private static boolean resourcesLoaded;
    private static boolean paused4;
    private static int[] channelState = { 0, 1, 0 };
    private static int[] channelSavedState = { 0, 1, 0 };
    private static boolean[] channelDirty = new boolean[3];
    private static int[] channelSound = { -1, -1, -1 };

    private static int lastTime2;

    public static void initSounds() { loadSounds(); }

    /**
     * Reads the sound directory once. Layout: 3 skipped bytes, a count byte, then per sound an
     * exists flag and, if set, 6 attribute bytes plus an int length and data unless it is an
     * alias. offset follows the absolute byte position so later reads can seek.
     */
    public static final void loadSounds() {
        if (!resourcesLoaded) {
            InputStream is = null;
            DataInputStream dis = null;
            Object baos = null;
            try {
                is = instance.getClass().getResourceAsStream(
                        normalizePath("/audio"));
                dis = new DataInputStream(is);
                // The 3 skipped header bytes plus the count byte give the starting offset of 4.
                dis.skipBytes(3);
                int soundCount = dis.readUnsignedByte();
                int offset = 4;
                for (int i = 0; i < soundCount; i++) {
                    offset++;
                    boolean exists = dis.readBoolean();
                    if (exists) {
                        boolean loop = dis.readBoolean();
                        int priority = dis.readUnsignedByte();
                        int balance = dis.readUnsignedByte();
                        int volume = dis.readUnsignedByte();
                        boolean repeat = dis.readBoolean();
                        byte alias = dis.readByte();
                        offset += 6;
                        // alias -1 means the sound owns its data; otherwise it shares the parent's
                        // data offset. The parent has to appear earlier in the file, or the lookup
                        // finds no entry.
                        int parentIndex = alias;
                        if (parentIndex == -1) parentIndex = i;
                        int dataOffset = offset;
                        if (parentIndex != i) {
                            dataOffset = spriteSlots[parentIndex].getOffset();
                        }
                        spriteSlots[i] = createEntry(i, priority, balance,
                                volume, loop, repeat, parentIndex, dataOffset);
                        if (alias == -1) {
                            int dataLength = dis.readInt();
                            dis.skipBytes(dataLength);
                            offset += 4 + dataLength;
                        }
                    }
                }
                dis.close();
                for (int i = 0; i < 1; i++) {
                    sprites[i] = createPlayer();
                }
            } catch (Exception e) {
            }
            // Set even after a failed read, so loading is never attempted twice.
            resourcesLoaded = true;
        }
    }

    public static Sprite createEntry(int id, int priority, int balance, int volume, boolean loop, boolean repeat,
            int parentIndex, int offset) {
        return new Sprite(id, priority, balance, volume, loop, repeat, parentIndex, offset);
    }

    public static boolean isAnyPlaying() {
        for (int i = 0; i < 1; i++) {
            if (sprites[i] != null && sprites[i].updateMelee(true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts sound pages needed by the current eventCount mask. Unneeded pages drop their cached
     * data and any player holding that sound is released.
     */
    public static final int countActivePages() {
        int count = 0;
        for (int i = 0; i < 20; i++) {
            boolean used = isPageUsed(i);
            if (used) count++;
            if (!used) {
                objectPool[i] = null;
                for (int j = 0; j < 1; j++) {
                    Animation player = sprites[j];
                    if (player != null && player.sound != null
                            && player.sound.getId() == i) {
                        player.release();
                        player.sound = null;
                        System.gc();
                    }
                }
            }
        }
        return count;
    }

    public static final void openSoundStream() {
        if (input == null) {
            input = new DataInputStream(instance.getClass()
                    .getResourceAsStream(normalizePath("/audio")));
            cameraY2 = (cameraX2 = 0);
        }
    }

    /**
     * The stream only moves forward; cameraY2 holds the current absolute position. Sprites must
     * therefore be read in increasing offset order.
     */
    private static final byte[] readSoundData(Sprite sprite) {
        try {
            input.skipBytes(sprite.getOffset() - cameraY2);
            int length;
            byte[] data = new byte[length = input.readInt()];
            readBytesInto(input, data, 0, length);
            cameraY2 = sprite.getOffset() + 4 + length;
            return data;
        } catch (Exception e) {
        }
        return null;
    }

    public static final Object getSoundData(int index) {
        return readSoundData(spriteSlots[index]);
    }

    /**
     * True when a later entry aliases index and has no data yet, so the data read for index must
     * also be handed to it.
     */
    private static final boolean releaseFirstType2(int index) {
        for (int i = index + 1; i < 20; i++) {
            if (matchesPage(index, i)) return true;
        }
        return false;
    }

    private static final boolean matchesPage(int index, int i) {
        if (objectPool[i] == null) {
            if (spriteSlots[i] != null
                    && spriteSlots[i].getParentIndex() == index) return true;
        }
        return false;
    }

    private static void setPageObject(int index, Object obj) {
        objectPool[index] = obj;
    }

    public static int cameraX2;
    public static int cameraY2;

    /**
     * Loads at most one sound page per call; cameraX2 is the page cursor from 0 to 20. Returns
     * true once all 20 are done and the stream is closed.
     */
    public static final boolean loadStep() {
        if (cameraX2 < 20) {
            boolean used = isPageUsed(cameraX2);
            boolean b1 = objectPool[cameraX2] == null && used;
            boolean b2 = releaseFirstType2(cameraX2);
            if (b1 || b2) {
                Object obj;
                if (b1 || (b2 && objectPool[cameraX2] == null)) {
                    obj = getSoundData(cameraX2);
                } else {
                    obj = objectPool[cameraX2];
                }
                if (b1) setPageObject(cameraX2, obj);
                if (b2) {
                    for (int i = cameraX2 + 1; i < 20; i++) {
                        if (matchesPage(cameraX2, i)) setPageObject(
                                i, obj);
                    }
                }
            }
            if (used) loadStats[1]++;
            cameraX2++;
        }
        if (cameraX2 == 20) {
            closeSoundStream();
            return true;
        }
        return false;
    }

    public static final void pause() {
        paused4 = true;
        for (int i = 0; i < 1; i++) {
            if (sprites[i] != null) sprites[i].pause(true);
        }
    }

    public static final void resume() {
        paused4 = false;
        for (int i = 0; i < 1; i++) {
            if (sprites[i] != null) sprites[i].resume();
        }
    }

    /**
     * Restarts a channel's current sound: it queues a stop of any id on that channel and, for a
     * looping sound, a fresh play at the player's volume.
     */
    public static final void stopChannel(int channel) {
        if (channel != 1 && channel != 2) return;

        int id;
        if ((id = channelSound[channel]) == -1) return;
        Sprite sprite;
        if ((sprite = spriteSlots[id]) == null) return;

        Animation player;
        if ((player = findPlayerFor(id)) == null) return;
        int volume = player.volume;
        pushCommand(4 + channel, 63, 0, 0);
        if (sprite.isLooping()) pushCommand(1 + channel, id, volume, 0);
    }

    private static boolean isPageUsed(int index) {
        if (spriteSlots[index] != null
                && (getGlyphValue(7, index, 0) & eventCount) != 0) return true;
        return false;
    }

    public static void closeSoundStream() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
        }
    }

    private static final Animation findPlayerFor(int id) {
        for (int i = 0; i < 1; i++) {
            Animation player = sprites[i];
            if (player != null && player.sound != null && player.sound.getId() == id
                    && player.updateMelee(true)) {
                return player;
            }
        }
        return null;
    }

    private static final void setChannelOn(boolean on, int channel) {
        boolean isOn = isChannelOn(channel);
        if (on != isOn) {
            channelEnabled[channel] = on;
            if (on) {
                if (channelSavedState[channel] != 0)
                    channelState[channel] = channelSavedState[channel];
                else
                    channelState[channel] = 1;
                if (channel != 0) {
                    for (int i = 0; i < 1; i++) {
                        if (sprites[i] != null && sprites[i].sound != null
                                && sprites[i].sound.getChannel() == channel) {
                            sprites[i].resume();
                            channelDirty[channel] = true;
                        }
                    }
                }
            } else {
                channelSavedState[channel] = channelState[channel];
                channelState[channel] = 0;
                if (channel == 0) {
                    pushCommand(4, 63, 0, 0);
                } else {
                    for (int i = 0; i < 1; i++) {
                        if (sprites[i] != null && sprites[i].sound != null
                                && sprites[i].sound.getChannel() == channel) {
                            sprites[i].pause(false);
                            channelDirty[channel] = false;
                        }
                    }
                }
            }
        }
    }

    private static final boolean isChannelActive(int channel) {
        if (!channelEnabled[channel] || channelState[channel] == 0)
            return false;
        return true;
    }

    public static final String[] strings = new String[385];
    private static final int[] stringOffsets = new int[385];
    private static String checkReport;

    public static final String getString(int index) {
        if (index < 0) {
            return null;
        }
        return strings[index];
    }

    public static final String getStringById(int id) {
        // Ids from 63 upward come from getLocalizedString; lower ids map to strings[44+id].
        if (id >= 63) {
            return getLocalizedString(1 + id - 63);
        }
        return strings[44 + id];
    }

    /**
     * Builds the string offset table. Layout: 3 header bytes and a 2-byte count, then per entry an
     * index, a length and that many bytes. The recorded offset points at the length field. Offset
     * 0 marks a string as absent.
     */
    public static final void readStringIndex() {
        try {
            DataInputStream dis = new DataInputStream(
                    instance.getClass().getResourceAsStream(
                            "/swcw" + getStatusText()));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            int offset = 5;
            int count = dis.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int index = dis.readUnsignedShort();
                offset += 2;
                stringOffsets[index] = offset;
                int length = dis.readUnsignedShort();
                dis.skipBytes(length);
                offset += 2 + length;
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Frees strings not selected by eventCount and counts the selected ones still to load.
     */
    public static final int countLoadedStrings() {
        int count = 0;
        for (int i = 0; i < 385; i++) {
            if ((getGlyphValue(5, i, 0) & eventCount) != 0) {
                if (strings[i] == null && stringOffsets[i] != 0) count++;
            } else {
                strings[i] = null;
            }
        }
        return count;
    }

    public static DataInputStream input;

    public static final void openStringStream() {
        if (input == null) {
            input = new DataInputStream(instance.getClass()
                    .getResourceAsStream("/swcw" + getStatusText()));
            cameraY2 = 0;
            // Starting at -1 lets advanceResourceIndex step onto the first selected index.
            cameraX2 = -1;
            advanceResourceIndex();
        }
    }

    public static final boolean loadStringStep() {
        boolean b = false;
        // Loads one missing string per call and skips over any already loaded. Returns true once
        // the cursor reaches 385 and the stream is closed.
        while (cameraX2 < 385 && !b) {
            try {
                input.skipBytes(stringOffsets[cameraX2] - cameraY2);
                int length = input.readUnsignedShort();
                if (strings[cameraX2] == null) {
                    strings[cameraX2] = input.readUTF();
                    loadStats[1]++;
                    b = true;
                } else {
                    input.skipBytes(length);
                }
                // The absolute position is set to just past this entry's length field and bytes,
                // ready for the next relative skip.
                cameraY2 = stringOffsets[cameraX2] + 2 + length;
                advanceResourceIndex();
            } catch (Exception e) {
            }
        }
        if (cameraX2 == 385) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
            return true;
        }
        return false;
    }

    /**
     * Toggles the text-fit report. A second call clears it. Otherwise it loads every string with
     * an all-bits mask, checks each layout from the check file, then restores the mask and
     * reloads, so the strings match eventCount again.
     */
    public static final void buildCheckReport() {
        if (checkReport != null) {
            checkReport = null;
            markDirty(true);
            return;
        }
        int oldDramaOptions = eventCount;
        eventCount = 0xffffffff;
        countLoadedStrings();
        openStringStream();
        while (!loadStringStep()) {
        }
        StringBuffer report = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        try {
            DataInputStream dis = new DataInputStream(
                    instance.getClass().getResourceAsStream(
                            normalizePath("/$check")));
            short stringId = dis.readShort();
            // The check file is a list of records ended by string id -1. Each page record holds
            // align, width and maxLines, plus one extra byte when align is not 0.
            while (stringId != -1) {
                byte pageCount = dis.readByte();
                sb.setLength(0);
                for (int page = 0; page < pageCount; page++) {
                    byte align = dis.readByte();
                    int wordWrapWidth = dis.readUnsignedByte();
                    byte maxLines = dis.readByte();
                    boolean wrap = (align != 0);
                    boolean splitByNewLine = (align == 2);
                    if (align != 0) {
                        dis.readByte();
                    }
                    String str = getString(stringId);
                    if (str != null) {
                        int maxUsedLines = checkLineFit(str,
                                maxLines, maxLines, wordWrapWidth, wrap,
                                splitByNewLine);
                        if (maxUsedLines != 0) {
                            if (sb.length() != 0) {
                                sb.append(",");
                            }
                            sb.append(page);
                            sb.append(":");
                            sb.append(maxUsedLines);
                        }
                    }
                }
                if (sb.length() != 0) {
                    if (report.length() != 0) {
                        report.append("; ");
                    }
                    report.append(stringId);
                    report.append("=");
                    report.append(sb);
                }
                stringId = dis.readShort();
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
        }
        eventCount = oldDramaOptions;
        countLoadedStrings();
        openStringStream();
        while (!loadStringStep()) {
        }
        checkReport = report.toString();
    }

    public static final void drawCheckReport(Graphics g, int w, int h) {
        if (checkReport != null) {
            if (checkReport.length() > 0) {
                setColor(g, 0xff0000);
                fillRectSafe(g, 0, 0, w, h);
                setColor(g, 0xffffff);
                int len = checkReport.length();
                int offset = 0;
                int line = 0;
                Font f = g.getFont();
                int lineHeight = f.getHeight();
                while (offset < len) {
                    int lineWidth = measureLine(f, w, checkReport, offset);
                    g.drawSubstring(checkReport, offset,
                            lineWidth, 0, (line * lineHeight), 0);
                    offset += lineWidth;
                    line++;
                }
            } else {
                setColor(g, 0x00ff00);
                // An empty report shows a green band over the top half of the screen; a non-empty
                // one is drawn in white on red.
                fillRectSafe(g, 0, 0, w, h >> 1);
            }
        }
    }

    /**
     * Returns how many chars from startIndex fit in width, breaking after spaces. Text with no
     * further space is returned whole, even if it is too wide.
     */
    private static int measureLine(Font font, int width, String text, int startIndex) {
        int totalLength = text.length();
        int availableChars = totalLength - startIndex;
        int segmentLength = availableChars;
        int spaceIndex;
        if ((spaceIndex = text.indexOf(' ', startIndex)) < 0) {
            return availableChars;
        }
        while (font.substringWidth(text, startIndex, spaceIndex
                - startIndex) < width && spaceIndex < totalLength) {
            segmentLength = spaceIndex - startIndex + 1;
            if ((spaceIndex = text.indexOf(' ', spaceIndex + 1)) < 0) {
                spaceIndex = totalLength;
                if (font.substringWidth(text, startIndex, spaceIndex
                        - startIndex) < width) {
                    segmentLength = totalLength - startIndex;
                    break;
                }
            }
        }
        return segmentLength;
    }

    /**
     * Moves the cursor to the next string index that is both selected by eventCount and present in
     * the file, or to 385.
     */
    private static void advanceResourceIndex() {
        do {
            cameraX2++;
        } while (cameraX2 < 385
                && ((getGlyphValue(5, cameraX2, 0) & eventCount) == 0 || stringOffsets[cameraX2] == 0));
    }
}
