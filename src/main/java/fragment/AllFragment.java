package fragment;

/**
 * MainActivity tab listing every downloaded material by category.
 */
public class AllFragment extends MaterialListFragment {

    @Override
    public int getFileType() {
        return 0;
    }
}
