package fragment;

/**
 * MainActivity tab listing the downloaded calculators by category.
 */
public class CalculatorFragment extends MaterialListFragment {

    @Override
    public int getFileType() {
        return 4;
    }
}
