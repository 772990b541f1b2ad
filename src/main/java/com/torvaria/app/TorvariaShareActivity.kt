package com.torvaria.app

/**
 * Share entry activity that uses its own theme.
 */
class TorvariaShareActivity : MainActivity() {
  /**
   * Only the theme differs. The privacy blur is skipped for this class.
   */
  override fun getActivityThemeRes(): Int = R.style.Theme_Torvaria_Share
}
