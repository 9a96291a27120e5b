package slide.watchFrenzy.nativeshell

/** The stage a publish has reached: not started, fixing the design, packaging its assets, sharing it. */
enum class PublishStep { Idle, Fixing, Assets, Publishing }
