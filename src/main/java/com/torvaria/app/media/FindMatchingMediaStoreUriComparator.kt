package com.torvaria.app.media

import android.net.Uri
import kotlin.comparisons.compareValues

/** Orders candidates so that those whose flag is true come first. */
internal class FindMatchingMediaStoreUriComparator<T> : Comparator<Pair<Uri, Boolean>> {

  override fun compare(a: Pair<Uri, Boolean>, b: Pair<Uri, Boolean>): Int {
    // The arguments are swapped so that true sorts before false. Equal flags return 0.
    val primary = compareValues(b.second, a.second)
    return primary
  }
}
