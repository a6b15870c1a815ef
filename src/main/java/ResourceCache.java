/**
 * Ids of the match's cached images, frames, effects, tiles and icons; -1 marks a free slot.
 * releaseResources frees them all when a match is left.
 */
final class ResourceCache {
    /**
     * Only three effect slots; each other kind has four.
     */
    static int[] imageIds = new int[4];
    static int[] frameIds = new int[4];
    static int[] effectIds = new int[3];
    static int[] tileIds = new int[4];
    static int[] iconIds = new int[4];
}
