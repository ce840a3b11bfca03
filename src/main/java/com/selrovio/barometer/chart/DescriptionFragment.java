/*
 * Shows an HTML description with clickable links in a text view, taking the text from the fragment
 * arguments. Direct text under descriptionText takes precedence, then a file named by
 * descriptionFile, then the raw resource id that newInstance sets.
 */
package com.selrovio.barometer.chart;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrovio.barometer.R;
import com.selrovio.utils.IoUtils;

public class DescriptionFragment extends Fragment
{

    public DescriptionFragment()
    {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static DescriptionFragment newInstance(int rawResourceId)
    {
        DescriptionFragment fragment = new DescriptionFragment();
        Bundle arg = new Bundle();
        arg.putInt("rawResourceId", rawResourceId);

        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        // -1 marks a missing resource id. getArguments() is dereferenced without a check, so the
        // fragment needs arguments such as those newInstance provides.
        int rawResourceId = arguments.getInt("rawResourceId", -1);
        String fileName = arguments.getString("descriptionFile");

        String htmlText = arguments.getString("descriptionText");

        View view = inflater.inflate(R.layout.fragment_description, container, false);

        if (htmlText == null)
        {
            if (fileName != null)
            {
                htmlText = IoUtils.readFile(getActivity(), fileName);
            }
            else if (rawResourceId != -1)
            {
                htmlText = IoUtils.readRawResource(getActivity(), rawResourceId);
            }
        }

        // If no source yields text, the view keeps whatever text the layout gives it.
        if (htmlText != null)
        {
            TextView txtInfo = (TextView) view.findViewById(R.id.txt_description);

            // From API 24 the flag separates paragraphs with a single line break; older versions
            // use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                txtInfo.setText(Html.fromHtml(htmlText, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
            }
            else
            {
                txtInfo.setText(Html.fromHtml(htmlText));
            }

            // Makes the link spans in the converted text respond to taps.
            txtInfo.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return view;
    }
}
