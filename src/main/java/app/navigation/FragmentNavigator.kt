/*
 * Swaps screens in and out of activity containers by string tag: most go into newMain, and the
 * initial agreement goes into setupContainer. Callers pass the FragmentManager on each call, and
 * the tags are the only link between an add, its remove and any lookup. Camera, scanning and
 * authentication screens use replace, which clears everything else in newMain. Result and splash
 * screens use add and stack on top. Each remove does nothing when its tag is absent.
 */
package app.navigation

import android.support.v4.app.FragmentManager
import app.document.camera.CameraSessionFragment
import app.document.camera.DocumentCameraFragment
import app.camera.model.DocumentPhotoResultFragment
import app.camera.model.FacePhotoResultFragment
import app.results.AuthenticationResultsFragment
import app.ui.splash.SplashFragment
import app.ui.agreement.countries.InitialAgreementFragment
import com.gallaza.docscanning.docScanning.DocScanningFragment
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R

/**
 * Holds no fields, so one instance can serve any FragmentManager, and each result depends only on
 * what that manager holds now.
 */
internal class FragmentNavigator {

    /**
     * Returns true when at least one of six tags is registered: face session, face result,
     * document result, document camera, scanning or authentication. Splash and initial agreement
     * are not checked. A lookup only sees transactions that have already executed, so a screen
     * whose commit is still pending reads as absent.
     */
    fun isAnyFragmentPresent(supportFragmentManager: FragmentManager): Boolean {
        var anyFragmentFound = false

        val frFoundSession = supportFragmentManager.findFragmentByTag("FACE_CAMERA_SESSION_FRAGMENT")
        val frFoundResult = supportFragmentManager.findFragmentByTag("FACE_CAMERA_RESULT_FRAGMENT")
        val frFoundDocResult = supportFragmentManager.findFragmentByTag("DOCUMENT_PHOTO_RESULT_FRAGMENT")
        val frFoundDocCameraSession = supportFragmentManager.findFragmentByTag("DocumentsCameraSessionFragment")
        val frFoundDocScanning = supportFragmentManager.findFragmentByTag("DocumentScanningFragment")
        val frFoundAuth = supportFragmentManager.findFragmentByTag("AuthenticationFragment")

        if (frFoundSession != null ||
            frFoundResult != null ||
            frFoundDocResult != null ||
            frFoundDocCameraSession != null ||
            frFoundAuth != null ||
            frFoundDocScanning != null)
            anyFragmentFound = true

        return anyFragmentFound
    }

    /**
     * Calls replace without a prior lookup, so each call drops every fragment in newMain,
     * including an earlier scanning screen, and installs a fresh one.
     */
    fun addDocumentScanning(supportFragmentManager: FragmentManager) {
        val mainFragment = DocScanningFragment()
        supportFragmentManager.beginTransaction().replace(R.id.newMain, mainFragment, "DocumentScanningFragment").commit()
    }

    fun removeDocumentScanning(supportFragmentManager: FragmentManager) {

        val foundDocScanningFragment = supportFragmentManager.findFragmentByTag("DocumentScanningFragment")

            if (foundDocScanningFragment != null) {
                supportFragmentManager.beginTransaction().remove(foundDocScanningFragment).commit()
            }
    }

    /**
     * Like addDocumentScanning, this replaces all of newMain unchecked, but it commits allowing
     * state loss. It therefore does not throw after the activity has saved state, but the change
     * can be lost if the activity is restored from that state.
     */
    fun addFaceCameraSession(supportFragmentManager: FragmentManager) {
            LoggingHelper.FrgamentsInfo("addingFaceCamera")
            val mainFragment = CameraSessionFragment()
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.newMain, mainFragment, "FACE_CAMERA_SESSION_FRAGMENT")
                .commitAllowingStateLoss()
    }

    /**
     * Also allows state loss, so it can run late in the lifecycle without throwing.
     */
    fun removeFaceCameraSession(supportFragmentManager: FragmentManager) {
        val foundFaceCameraSessionFragment =
            supportFragmentManager.findFragmentByTag("FACE_CAMERA_SESSION_FRAGMENT")

            if (foundFaceCameraSessionFragment != null) {
                LoggingHelper.FrgamentsInfo("removingFace")
                supportFragmentManager.beginTransaction().remove(foundFaceCameraSessionFragment)
                    .commitAllowingStateLoss()
            }
    }

    /**
     * Adds on top of newMain rather than replacing, so the screen underneath stays until removed
     * separately. The tag check prevents a second copy while one is registered.
     */
    fun addFaceResult(supportFragmentManager: FragmentManager, isManualSelfie: Boolean) {
        val foundFragment =
            supportFragmentManager.findFragmentByTag("FACE_CAMERA_RESULT_FRAGMENT")

        if (foundFragment == null) {
            LoggingHelper.FrgamentsInfo("addFaceResult")
            val mainFragment = FacePhotoResultFragment()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.newMain, mainFragment, "FACE_CAMERA_RESULT_FRAGMENT")
                .commit()
        }
    }

    /**
     * Removes only the result screen, so whatever it was stacked over in newMain becomes visible
     * again.
     */
    fun removeFaceResult(supportFragmentManager: FragmentManager) {
        val foundFaceCameraSessionFragment =
            supportFragmentManager.findFragmentByTag("FACE_CAMERA_RESULT_FRAGMENT")

            if (foundFaceCameraSessionFragment != null) {
                LoggingHelper.FrgamentsInfo("removingfaceresult")
                supportFragmentManager.beginTransaction().remove(foundFaceCameraSessionFragment)
                    .commit()
            }
    }

    /**
     * Stacks the document result over newMain. The tag guard makes repeated calls add nothing
     * while one exists.
     */
    fun addDocumentResult(supportFragmentManager: FragmentManager) {
        val foundFragment =
            supportFragmentManager.findFragmentByTag("DOCUMENT_PHOTO_RESULT_FRAGMENT")

            if (foundFragment == null) {
                LoggingHelper.FrgamentsInfo("addingDocumentResultFragemnt")

                val mainFragment = DocumentPhotoResultFragment()
                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.newMain, mainFragment, "DOCUMENT_PHOTO_RESULT_FRAGMENT")
                    .commit()
            }
    }

    fun removeDocumentResult(supportFragmentManager: FragmentManager) {
        val foundDocumentPhotoResultFragment =
            supportFragmentManager.findFragmentByTag("DOCUMENT_PHOTO_RESULT_FRAGMENT")

            if (foundDocumentPhotoResultFragment != null) {
                supportFragmentManager.beginTransaction().remove(foundDocumentPhotoResultFragment)
                    .commit()
            }

    }


    /**
     * Unlike the scanning and face session adders, this replace is guarded by a tag check, so an
     * existing camera screen is kept, not recreated. When the tag is absent, replace still clears
     * other fragments in newMain, such as a stacked result.
     */
    fun addDocumentsCamera(supportFragmentManager: FragmentManager) {
        val foundFragment =
            supportFragmentManager.findFragmentByTag("DocumentsCameraSessionFragment")

            if (foundFragment == null) {
                LoggingHelper.FrgamentsInfo("addingCamera")
                val mainFragment = DocumentCameraFragment()
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.newMain, mainFragment, "DocumentsCameraSessionFragment")
                    .commit()
            }
    }

    /**
     * Uses plain commit(), which throws IllegalStateException if the activity has already saved
     * its state.
     */
    fun removeDocumentsCamera(supportFragmentManager: FragmentManager) {
        val foundDocumentCameraSessionFragment =
            supportFragmentManager.findFragmentByTag("DocumentsCameraSessionFragment")

            if (foundDocumentCameraSessionFragment != null) {
                LoggingHelper.FrgamentsInfo("removingCameraFragment")
                supportFragmentManager.beginTransaction().remove(foundDocumentCameraSessionFragment)
                    .commit()
            }
    }

    /**
     * A visible splash alone leaves isAnyFragmentPresent returning false, because its tag is not
     * among those checked.
     */
    fun addSplash(supportFragmentManager: FragmentManager) {
        val foundFragment =
            supportFragmentManager.findFragmentByTag("SplashScreenFragment")

            if (foundFragment == null) {
                LoggingHelper.FrgamentsInfo("addingSplash")
                val splashFragment = SplashFragment()
                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.newMain, splashFragment, "SplashScreenFragment")
                    .commit()
            }
    }

    /**
     * Targets setupContainer, not newMain, so replace calls on newMain leave this screen in place
     * until removeInitialAgreement runs.
     */
    fun addInitialAgreement(supportFragmentManager: FragmentManager) {
        val foundFragment =
            supportFragmentManager.findFragmentByTag("InitialAgreementFragment")

            if (foundFragment == null) {
                LoggingHelper.FrgamentsInfo("addingInitial")
                supportFragmentManager.beginTransaction()
                    .add(R.id.setupContainer, InitialAgreementFragment(), "InitialAgreementFragment")
                    .commit()
            }
    }

    /**
     * Returns true when the agreement screen was found and its removal committed, and false when
     * the tag was absent. The fragment may stay attached until the transaction executes.
     */
    fun removeInitialAgreement(supportFragmentManager: FragmentManager): Boolean {
        val toReturn: Boolean
        val foundInitialScreeningFragment =
            supportFragmentManager.findFragmentByTag("InitialAgreementFragment")

            if (foundInitialScreeningFragment != null) {
                LoggingHelper.FrgamentsInfo("removingInitialAgre")
                supportFragmentManager.beginTransaction().remove(foundInitialScreeningFragment)
                    .commit()
                toReturn = true
            } else
                toReturn = false
        return toReturn
    }

    /**
     * Only an explicit true selects commitAllowingStateLoss; null (the default) and false both
     * fall through to commit(). For example, addAuthentication(fm) commits normally and throws if
     * state is already saved.
     */
    fun addAuthentication(supportFragmentManager: FragmentManager, commitAllowingState: Boolean? = null) {
        val frFoundAuth = supportFragmentManager.findFragmentByTag("AuthenticationFragment")

        if (frFoundAuth == null) {
            LoggingHelper.FrgamentsInfo("authAdded")
            val fragmentManager = supportFragmentManager.beginTransaction()
            val mainFragment = AuthenticationResultsFragment()
            // Set before the replace so the animations apply to it: the new screen fades in while
            // what it replaces fades out.
            fragmentManager.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            fragmentManager.replace(R.id.newMain, mainFragment, "AuthenticationFragment")
            if (commitAllowingState == true)
                fragmentManager.commitAllowingStateLoss()
            else
                fragmentManager.commit()
        }

    }

    /**
     * Same rule as addAuthentication: only true allows state loss.
     */
    fun removeAuthentication(supportFragmentManager: FragmentManager, commitAllowingStateLoss: Boolean? = null) {
        val frFoundAuth = supportFragmentManager.findFragmentByTag("AuthenticationFragment")

        if (frFoundAuth != null) {
            LoggingHelper.FrgamentsInfo("removingAuth")
            if (commitAllowingStateLoss == true)
                supportFragmentManager.beginTransaction().remove(frFoundAuth).commitAllowingStateLoss()
            else
                supportFragmentManager.beginTransaction().remove(frFoundAuth).commit()
        }
    }
}
