/*
 * The fragment feeds one Fotoapparat back camera into a FrameCaptureProcessor. The camera starts
 * in onResume and stops in onPause. Scan only registers a bitmap callback, so the picture comes
 * from frames the processor delivers afterwards. The template is found through the shared scanning
 * repository, so its selected country and document type must already be set.
 */
package com.gallaza.docscanning.docScanning

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.camera2.FrameCaptureProcessor
import com.gallaza.docscanning.docScanningRepo.DocScanningRepositoryProvider
import com.gallaza.docscanning.helpers.DocumentTypeTemplateFormatter
import com.gallaza.idenfysdk.core.features.OnDocumentScanningFeatureListener
import com.gallazaSdk.R
import docrecognition.DocumentRecognitionEngine
import io.fotoapparat.Fotoapparat
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView
import org.json.JSONObject

/**
 * The scanning screen: the document camera, and on Scan the picture goes through the recognition
 * engine with the template of the document type and country; the fields read and the picture go
 * to the activity. Back hands the back press to the activity.
 */
class DocScanningFragment : Fragment() {
    private var listener: OnDocumentScanningFeatureListener? = null
    private var camera: Fotoapparat? = null
    private var frameProcessor: FrameCaptureProcessor? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener leaves it null, and every result and back
        // press is then skipped.
        listener = context as? OnDocumentScanningFeatureListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.gallaza_doc_scanning_fragment, container, false)
        // The processor is kept in a field because capture sets its callback later, after the
        // camera is built.
        val processor = FrameCaptureProcessor(requireActivity())
        frameProcessor = processor
        camera = Fotoapparat.with(requireContext())
            .into(view.findViewById<CameraView>(R.id.doc_scanning_camera_view))
            .lensPosition(back())
            .frameProcessor(processor)
            .build()
        view.findViewById<View>(R.id.doc_scanning_back).setOnClickListener { listener?.onDocScanningBackPressed(true) }
        view.findViewById<View>(R.id.doc_scanning_capture_button).setOnClickListener { capture() }
        return view
    }

    private fun capture() {
        // The frame is rotated by the reported degrees into a new filtered bitmap on the UI
        // thread; at 90 degrees, a 1920x1080 frame becomes 1080x1920.
        frameProcessor?.setBitmapCallback { bitmap, degrees, _ ->
            activity?.runOnUiThread { onPicture(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)) }
        }
    }

    private fun onPicture(picture: Bitmap) {
        // Recognition runs on the UI thread, since onPicture is called from runOnUiThread.
        val result = DocumentRecognitionEngine.recognize(picture, template())
        listener?.onTemplateDataBodyConfigured(result.templateFields, result.mrzFields)
        listener?.onDocumentPicture(picture)
    }

    /** The recognition template of the chosen document type and country, from assets/doc_recognition. */
    private fun template(): JSONObject {
        val repository = DocScanningRepositoryProvider.getInstance(requireContext())
        // With no selected country, the engine receives an empty JSONObject instead of a template.
        val country = repository.docScanningDataViewModel.value?.selectedCountry ?: return JSONObject()
        // For country LTU and a type whose name is PASSPORT, the name is ltu_passport.json.
        val name = DocumentTypeTemplateFormatter().getPathForSearchingADocument(repository.documentType, country) + ".json"
        // AssetManager.open throws IOException when no such asset exists; use closes the reader
        // after reading.
        return JSONObject(requireContext().assets.open("doc_recognition/$name").bufferedReader().use { it.readText() })
    }

    override fun onResume() {
        super.onResume()
        camera?.start()
    }

    override fun onPause() {
        super.onPause()
        camera?.stop()
    }

    override fun onDetach() {
        super.onDetach()
        // The listener is dropped so callbacks after detach cannot reach the old host.
        listener = null
    }
}
