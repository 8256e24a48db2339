package app.tcf.disclosure

/**
 * Base of the classes that say which segments of a TC string are written.
 */
abstract class SegmentBase
