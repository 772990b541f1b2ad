package com.torvaria.app.media

import android.net.Uri

/** Orders candidates so that those whose flag is true come first. */
internal class FindMatchingMediaStoreUriComparator : Comparator<Pair<Uri, Boolean>> {

  override fun compare(a: Pair<Uri, Boolean>, b: Pair<Uri, Boolean>): Int {
    // The arguments are swapped so that true sorts before false. Equal flags return 0.
    return compareValues(b.second, a.second)
  }
}
