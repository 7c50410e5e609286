package app.norvomex.texting.buy;

/**
 * Needs the main thread and an attached fragment, because getActivity is null once detached.
 */
class SetTitleRunnable implements Runnable {
    final DashboardFragment.DashboardLoadTask outer;
    final String title;

    SetTitleRunnable(DashboardFragment.DashboardLoadTask outer, String title) {
        this.outer = outer;
        this.title = title;
    }

    @Override
    public void run() {
        outer.fragment.getActivity().setTitle(title);
    }
}
