package cc.dratelio.jenerics.browser;

/**
 * Callbacks for errors, log messages, progress and page titles.
 */
interface EventCallback {
    /**
     * Two error overloads exist: one for a message, one for a throwable.
     */
    void onError(String s);
    void onFatalError(Throwable throwable, String s);
    void onError(Throwable throwable);
    void onLogMessage(String s);
    void onProgressChanged(int i, int i1, boolean b);
    void onProgressMessage(String s);
    void onPageTitleAvailable(String pageTitle);
}
