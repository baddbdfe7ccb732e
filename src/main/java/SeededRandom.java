import java.util.Random;

/**
 * The game's one seeded random source. Seeding it makes the sequence repeat, which the tether
 * sprites, the item scatter, the tile variants and the star field rely on; randomBelow() draws
 * from it too.
 */
final class SeededRandom {
    /**
     * Every draw moves the shared sequence, so one extra draw shifts all values after it.
     */
    public static final Random random = new Random();

    /** The next value of the sequence: any int, negative ones included. */
    public static int next() {
        return random.nextInt();
    }
}
