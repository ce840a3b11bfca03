package com.selrovio.barometer.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovio.barometer.R;

/**
 * Only inflates a single layout, chosen by argument and defaulting to layout_wait.
 */
public class LayoutFragment extends BaseFragment
{

    private static String LAYOUT_ID_KEY = "layout_id";
    private int layoutId = R.layout.layout_wait;

    public LayoutFragment()
    {
        // Required empty public constructor
    }

    /**
     * Generate new wait fragment
     */
    public static LayoutFragment newWaitFragment()
    {
        return new LayoutFragment();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param layoutId layout id
     * @return the new fragment
     */
    public static LayoutFragment newInstance(int layoutId)
    {
        LayoutFragment fragment = new LayoutFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ID_KEY, layoutId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // If arguments or the key are missing, the wait layout is used.
        if (getArguments() != null)
        {
            layoutId = getArguments().getInt(LAYOUT_ID_KEY, R.layout.layout_wait);
        }

        return inflater.inflate(layoutId, container, false);
    }

    /**
     * The layout is static, so the hooks do nothing.
     */
    @Override
    public void onReady()
    {

    }

    @Override
    public void onReset()
    {

    }

    @Override
    public void onRefresh()
    {

    }

}
