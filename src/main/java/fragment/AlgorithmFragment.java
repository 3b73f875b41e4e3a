package fragment;

/**
 * MainActivity tab listing the downloaded algorithms (flow charts) by category.
 */
public class AlgorithmFragment extends MaterialListFragment {

    @Override
    public int getFileType() {
        return 2;
    }
}
