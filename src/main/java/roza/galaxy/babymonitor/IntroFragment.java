/*
 * Shows one full image in the intro layout. The image resource id travels in the fragment
 * arguments, so it is still there when the framework recreates the fragment.
 */
package roza.galaxy.babymonitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class IntroFragment extends Fragment {
    private FragmentInteractionListener listener;
    private int imageResId;

    public IntroFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory rather than the bare constructor; otherwise onCreate finds no arguments and
     * the image id stays 0.
     */
    public static IntroFragment newInstance(int imageResId) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt("image_res_id", imageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentInteractionListener, which declares no methods. Any
        // other host makes attaching fail with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageResId = getArguments().getInt("image_res_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setImageResource(imageResId);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * An empty marker interface, used only by the type check in onAttach.
     */
    public interface FragmentInteractionListener {
    }
}
