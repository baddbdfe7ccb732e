/**
 * Test helper: steers the player's squad with the keypad as a user would (left/right turn it, up
 * walks it forward), looking at where its leader stands and faces. Map positions are in tiles
 * (the game's fixed point: 49152 a tile; angles 512 a turn, 0 right, 128 down).
 */
class Squad {
    static final double TILE = 49152;
    final Phone phone;

    Squad(Phone phone) {
        this.phone = phone;
    }

    int element(String array, int index) throws Exception {
        return ((int[]) phone.field(array))[index];
    }

    /** The leader's place in tiles, or null when the squad is gone. */
    double[] leader() throws Exception {
        int unit = phone.number("playerUnit");
        if (unit < 0) {
            return null;
        }
        return new double[] {element("posX", unit) / TILE, element("posY", unit) / TILE};
    }

    /** A key held down for the given time on the emulator's display, then released. */
    void hold(int key, long ms) throws Exception {
        phone.tap(key, ms);
        Thread.sleep(60);
    }

    /**
     * Walks the leader to (x, y): turns while the way is off its facing by more than a few
     * degrees, else walks on. Ends there (true), or when the game leaves state 16 or the squad is
     * gone (false).
     */
    boolean walkTo(double x, double y) throws Exception {
        // At most 400 key holds, so a squad stuck on a wall ends the walk as false before the
        // test's timeout.
        for (int step = 0; step < 400; step++) {
            double[] at = leader();
            if (at == null || phone.state() != 16) {
                return false;
            }
            double dx = x - at[0];
            double dy = y - at[1];
            if (Math.hypot(dx, dy) < 0.4) {
                return true;
            }
            int facing = element("unitAngle", phone.number("playerUnit"));
            // The way in the game's angle units, wrapped to 0..511: straight up (dy -1) gives
            // -128, then 384.
            int way = ((int) Math.round(Math.atan2(dy, dx) * 256 / Math.PI) + 512) % 512;
            // The signed turn in -256..255, the short way round: way 10, facing 500 gives 22, a
            // right turn across 0.
            int off = (way - facing + 768) % 512 - 256;
            // 24 units is about 17 degrees.
            if (Math.abs(off) > 24) {
                // the turn speeds up while the key is held: a longer hold for a wider turn
                hold(off > 0 ? Phone.RIGHT : Phone.LEFT, Math.min(500, 40 + Math.abs(off) * 3));
            } else {
                // about 3 tiles a second: most of the way in one go, the last part in short steps
                hold(Phone.UP, (long) Math.max(150, Math.min(700, Math.hypot(dx, dy) * 250)));
            }
        }
        return false;
    }
}
