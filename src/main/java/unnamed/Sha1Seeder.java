/*
 * Builds a Sha1State with fixed starting hash words, a zero count and a 20-byte digest buffer,
 * then feeds the current time, free heap memory and a random long through its update method.
 */
package unnamed;

import java.util.Random;

public final class Sha1Seeder {
  public final Sha1State state = new Sha1State();
  public boolean seeded;

  public Sha1Seeder() {
    state.hash[0] = 0x67452301;
    state.hash[1] = 0xefcdab89;
    state.hash[2] = 0x98badcfe;
    state.hash[3] = 0x10325476;
    state.hash[4] = 0xc3d2e1f0;
    state.count = 0L;
    state.digest = new byte[20];
    state.blockPos = 0;

    // from some system data
    mixSeed(System.currentTimeMillis());
    mixSeed(Runtime.getRuntime().freeMemory());
    mixSeed(new Random().nextLong());
  }

  private void mixSeed(long seed) {
    state.update(seed);
  }
}
