/*
 * Sets the activity title to the string captured at construction, reaching the activity through
 * the given DashboardLoadTask's fragment.
 */
package app.norvomex.texting.buy;

class SetTitleRunnable implements Runnable {
    final DashboardFragment.DashboardLoadTask task;
    final String title;

    SetTitleRunnable(DashboardFragment.DashboardLoadTask task, String title) {
        this.task = task;
        this.title = title;
    }

    @Override
    public void run() {
        task.fragment.getActivity().setTitle(title);
    }
}
