package melvavo.panels;

/**
 * A tab view that holds resources which must be freed when its tab is closed.
 */
public interface DisposableView {

    /**
     * CloseableTabHeader calls this just before it removes the tab.
     */
    void disposeView();
}
