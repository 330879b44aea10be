/*
 * Holds five mutable ints, each set with no range check; jobId has a setter but no getter and is
 * read only by toString.
 */
package unnamed;

/**
 * 打印作业页面状态数据类
 *
 * <p>该类用于存储打印作业的页面状态信息，包括当前页码、总页数、当前副本号、总副本数等信息。
 */
public final class JobPageState {

    /**
     * Stays -1 until setJobId is called, so toString reports id=-1 for a state never bound to a
     * job.
     */
    private int jobId = -1;

    private int currentPage;

    private int totalPages;

    private int currentCopy;

    private int totalCopies;

    public int getCurrentCopy() {
        return currentCopy;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalCopies() {
        return totalCopies;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setCurrentCopy(int currentCopy) {
        this.currentCopy = currentCopy;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public void setTotalCopies(int totalCopies) {
        this.totalCopies = totalCopies;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilderAppend = new StringBuilder().append("JobPageState{id=").append(this.jobId).append(", currentPage=").append(this.currentPage).append(", totalPages=").append(this.totalPages).append(", currentCopy=").append(this.currentCopy).append(", totalCopies=");
        // The builder already ends with the totalCopies label; it is passed with the count and a
        // closing brace to MessageJoiner.appendIntString, whose result is returned.
        return MessageJoiner.appendIntString(stringBuilderAppend, this.totalCopies, "}");
    }
}
