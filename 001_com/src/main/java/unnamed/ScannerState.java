package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of an eSCL scanner (0 idle, 1 processing, 2 testing, 3 stopped, 4 unknown) and the
 * jobs it lists.
 */
public final class ScannerState {
    private final List<JobInfo> jobInfos = new ArrayList<>();
    private int state = 4;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void addJobInfo(JobInfo jobInfo) {
        jobInfos.add(jobInfo);
    }

    @Override
    public String toString() {
        return "ScannerState{state=" + state + ", jobs=" + jobInfos.size() + "}";
    }
}
