package app.analytics.pipeline

/**
 * Holds an analytics sink.
 */
class AnalyticsSinkHolder {

    /**
     * Must be assigned before it is first read, or lateinit access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sink: proximity.listener.EventAcceptor

}
