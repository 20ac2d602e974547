/* Stands in for the maker's native SDK libraries with no member the Java side calls (libsffcore, libavffplayer, libonixavlib): empty. */
