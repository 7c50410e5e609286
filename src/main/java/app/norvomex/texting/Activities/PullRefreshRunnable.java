/*
 * Runnable that tells the conversation list its pull-to-refresh has finished, reaching the list
 * through the owning LoadConvosTask's activity.
 */
package app.norvomex.texting.Activities;

class PullRefreshRunnable implements Runnable {
    final ConvosActivity.LoadConvosTask owner;

    PullRefreshRunnable(ConvosActivity.LoadConvosTask task) {
        owner = task;
    }

    @Override
    public void run() {
        owner.activity.convosList.onRefreshComplete();
    }
}
