/*
 * A quicksort that moves only indicies, comparing the names they point at with String.compareTo,
 * which orders by character code, so uppercase letters sort before lowercase ones.
 */
package no.zalbetra.pricedrive.settings.control;

/**
 * Sorts indicies so that names[indicies[0]], names[indicies[1]], ... is alphabetical. The names
 * array itself stays in place.
 */
public class QuicksortWithIndicies {

    public static void sort(String[] names, int[] indicies) {
        // An empty array gives high = -1, so the first call returns at once.
        sort(names, indicies, 0, indicies.length - 1);
    }

    private static void sort(String[] names, int[] indicies, int low, int high) {
        if (low >= high)
            return;
        String pivot = names[indicies[(low + high) / 2]];
        int i = low;
        int j = high;
        // When the loop ends, low..j holds names not above the pivot and i..high holds names not
        // below it; the two recursive calls sort those ranges.
        while (i <= j) {
            while (names[indicies[i]].compareTo(pivot) < 0) i++;
            while (names[indicies[j]].compareTo(pivot) > 0) j--;
            if (i <= j) {
                int swap = indicies[i];
                indicies[i] = indicies[j];
                indicies[j] = swap;
                i++;
                j--;
            }
        }
        sort(names, indicies, low, j);
        sort(names, indicies, i, high);
    }
}
