/*
 * Holds fixed client identification and version values shared across the package.
 */
package com.elronor.cavellc {
  object Constants {
    val UserAgent = "apidoc:0.9.34 http://www.apidoc.me/gilt/cave-llc/0.0.4/play_2_3_client"
    val Version = "0.0.4"
    /**
     * Matches the first number of Version above.
     */
    val VersionMajor = 0
  }
}
