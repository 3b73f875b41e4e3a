package fragment;

/**
 * MainActivity tab listing the downloaded quick references by category.
 */
public class QuickRefFragment extends MaterialListFragment {

    @Override
    public int getFileType() {
        return 1;
    }
}
