/*
 * Runnable that scrolls the conversation list to the bottom by selecting its last row, the
 * adapter's count minus one.
 */
package app.norvomex.texting.Activities;

class ScrollToBottomTask implements Runnable {
    final ConvosActivity activity;

    ScrollToBottomTask(ConvosActivity act) {
        activity = act;
    }

    @Override
    public void run() {
        activity.convosList.getRefreshableView()
                .setSelection(activity.convosAdapter.getCount() - 1);
    }
}
