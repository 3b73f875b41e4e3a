package fragment;

/**
 * MainActivity tab listing the downloaded videos by category.
 */
public class VideoFragment extends MaterialListFragment {

    @Override
    public int getFileType() {
        return 3;
    }
}
