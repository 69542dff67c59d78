/*
 * Plays the looping instruction video for one instruction page on a TextureView. The page index
 * comes from the fragment arguments and picks an entry from the instruction list held by an
 * activity-scoped InstructionViewModel. onCreateView registers the fragment as the surface
 * listener. When the surface becomes available, a MediaPlayer is built, pointed at the video
 * resource and prepared. The Surface is released when the texture is destroyed, and the player is
 * released in onDestroyView unless the activity-scoped CameraViewModel flags it to be kept.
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
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel;
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment;
import com.gallaza.idenfysdk.core.models.InstructionModel;
import com.gallazaSdk.R;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class InstructionVideoFragment extends ViewLifecycleFragment implements TextureView.SurfaceTextureListener {
    private List<InstructionModel> instructions;

    private InstructionViewModel instructionViewModel;
    private CameraViewModel cameraViewModel;


    private MediaPlayer mediaPlayer;
    private Surface surface;
    private int position;

    private TextureView textureView;

    /**
     * Acts as a factory even though it is an instance method. Putting the int after setArguments
     * still works, because the fragment holds the same Bundle object.
     */
    public InstructionVideoFragment newInstance(int position) {
        Bundle args = new Bundle();
        InstructionVideoFragment frag = new InstructionVideoFragment();
        frag.setArguments(args);
        args.putInt("position", position);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets vector drawables referenced from resources be loaded through AppCompat on older
        // platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);

        // Both view models are scoped to the activity, so this fragment shares the same instances
        // with other fragments of that activity. requireNonNull throws if the fragment is not
        // attached.
        instructionViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity()))
                .get(InstructionViewModel.class);

        cameraViewModel = ViewModelProviders.of(getActivity())
                .get(CameraViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gallaza_view_instructions_video_view_container, container, false);
        Bundle bundle = getArguments();
        assert bundle != null;
        // A missing key gives 0, which selects the first instruction. With no arguments at all,
        // getArguments returns null and this call throws.
        position = bundle.getInt("position");


        textureView = (TextureView) view.findViewById(R.id.gallaza_texture_view_instructions_video_player);
        textureView.setSurfaceTextureListener(this);

        return view;
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // A detached fragment has no context for the package name or the data source, so
            // nothing is built.
            if (getContext() == null) {
                return;
            }
            // The player is created before the null checks, so an early return leaves it
            // unprepared but still released in onDestroyView. A player kept from an earlier
            // surface is released first.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();

            if (instructionViewModel.getInstructions() == null) {
                return;
            }

            if (instructionViewModel.getInstructions().getValue() == null) {
                return;
            }

            instructions = instructionViewModel.getInstructions().getValue();

            Uri identifier = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + instructions.get(position).getVideo());
            mediaPlayer.setDataSource(getContext(), identifier);
            // The Surface is kept in a field so that onSurfaceTextureDestroyed can release it.
            this.surface = new Surface(surface);
            mediaPlayer.setSurface(this.surface);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();


            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    InstructionVideoFragment.this.mediaPlayer.start();
                }
            });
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
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Releases the Surface made from the texture; returning true lets the TextureView release the
     * SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.surface != null) this.surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // keep the media player while the camera view model asks to retain it
        if (cameraViewModel.getRetainVideoPlayer().getValue() != null && cameraViewModel.getRetainVideoPlayer().getValue()) {
            return;
        }


        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Clearing the field stops the release check in onSurfaceTextureAvailable from
            // releasing this player a second time.
            mediaPlayer = null;
        }
    }
}
