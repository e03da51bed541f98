package unnamed;

/**
 * The monitor shown when no other one is asked for.
 */
public final class DefaultMonitor extends ProgressDialog
{}
