/*
 * Wraps a shared Listener as a view click listener. Each click is forwarded together with the
 * source id fixed at construction, so one listener can tell many views apart by that id.
 */
package cz.calsatix.mbwblueqiconnector.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener mListener;
    final int mSourceId;

    public OnClickListener(Listener mListener, int sourceId) {
        this.mListener = mListener;
        this.mSourceId = sourceId;
    }

    @Override
    public void onClick(android.view.View v) {
        // The view itself is passed along, so the listener knows both which binding expression
        // fired and on which view.
        this.mListener._internalCallbackOnClick(mSourceId, v);
    }

    public static interface Listener {
        void _internalCallbackOnClick(int sourceId, android.view.View v);
    }
}
