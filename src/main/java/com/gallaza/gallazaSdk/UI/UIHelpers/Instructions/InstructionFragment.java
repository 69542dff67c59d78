/*
 * Plays the looping video for one instruction item inside a TextureView. The item's position comes
 * from the fragment arguments and is read in onCreateView, which also registers the fragment as
 * the surface listener. Once the surface exists, onSurfaceTextureAvailable looks up the item in
 * the instructions LiveData of the activity-scoped InstructionViewModel, builds an app-resource
 * URI and binds a looping MediaPlayer to that surface. onStop releases the player, so a new one is
 * built the next time a surface becomes available.
 */
package com.gallaza.gallazaSdk.UI.UIHelpers.Instructions;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.gallaza.gallazaSdk.ViewModelsCoreLogic.InstructionViewModel;
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment;
import com.gallaza.idenfysdk.core.models.InstructionModel;
import com.gallazaSdk.R;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Fragment that plays the looping video of one instruction item
 */
public class InstructionFragment extends ViewLifecycleFragment implements TextureView.SurfaceTextureListener {

    /**
     * Obtained with the activity as scope, so it is shared with the hosting activity and its other
     * fragments; its instructions LiveData supplies the video list.
     */
    private InstructionViewModel viewModel;
    /**
     * Created when the surface becomes available, then released and set to null in onStop, so each
     * new surface gets a fresh player.
     */
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private List<InstructionModel> instructions;
    private TextureView textureView;
    /**
     * Index into the instruction list, read from the "position" argument; it must point to an
     * existing item by the time the surface appears.
     */
    private int instructionPosition;

    /**
     * Create a new fragment instance
     *
     * @param position position of the instruction
     * @return The fragment
     */
    public InstructionFragment newInstance(int position) {
        // The position is carried in the argument bundle under the key "position", which
        // onCreateView reads back.
        Bundle args = new Bundle();
        InstructionFragment fragment = new InstructionFragment();
        fragment.setArguments(args);
        args.putInt("position", position);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that vector drawables referenced from resources can be
        // inflated by this fragment's views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        super.onCreate(savedInstanceState);

        // requireNonNull throws if the fragment is not attached to an activity.
        viewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(InstructionViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.gallaza_instruction_video_layout, container, false);

        Bundle bundle = getArguments();
        assert bundle != null;
        // getInt returns 0 if the key is absent, so a fragment built without newInstance shows the
        // first item.
        instructionPosition = bundle.getInt("position");

        textureView = fragmentView.findViewById(R.id.video_player);
        // Playback setup waits for onSurfaceTextureAvailable because the MediaPlayer needs a
        // Surface made from this texture.
        textureView.setSurfaceTextureListener(this);

        return fragmentView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Without a context, the package name and data source can't be resolved, so no setup
        // happens.
        if (getContext() == null) return;
        try {
            mediaPlayer = new MediaPlayer();
            // If the list has not been posted yet, the method returns with no data source set and
            // nothing plays.
            if (viewModel.getInstructionsLiveData() == null) return;
            if (viewModel.getInstructionsLiveData().getValue() == null) return;


            //Get video file path
            instructions = viewModel.getInstructionsLiveData().getValue();
            Uri path = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + instructions.get(instructionPosition).getVideo());

            // Set video source
            mediaPlayer.setDataSource(getContext(), path);
            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            // Looping makes the short clip repeat for as long as the fragment is shown.
            mediaPlayer.setLooping(true);
            // The listener is set first: prepare() runs synchronously and fires it on completion.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The Surface made from the texture is released here, and true lets the TextureView
        // release the texture itself.
        if (surface != null) surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check lets onStop run repeatedly and covers the case where no surface ever
        // appeared.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


}
