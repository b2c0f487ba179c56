/*
 * Collects a registration form (an email account, a full name of at least three words, a reference
 * photo and a consent checkbox) and uploads it as a multipart request. The photo comes from one of
 * two sources. A gallery pick is copied into a fixed temp file in app storage, while the camera
 * writes straight into that same file through a FileProvider URI. Either source sets
 * mCurrentPhotoPath and relabels the choose button. Camera use first asks for permission with
 * request code 213 and resumes from onRequestPermissionsResult. On send, the fields are checked in
 * order, the photo is shrunk on an IO coroutine, and then the Rx upload runs; its observer
 * dismisses the progress dialog and, when the body reports success, saves the account and returns
 * to the content screen.
 */
package com.velnobex.kpdbio.ui.register

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope

import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.common.PhotoHelper
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.components.NetworkFragment
import com.velnobex.kpdbio.components.ProgressFragment
import com.velnobex.kpdbio.databinding.FragmentRegisterBinding
import com.velnobex.kpdbio.network.ServiceGenerator
import com.velnobex.kpdbio.network.response.ResponseSuccess
import com.velnobex.kpdbio.ui.activities.MainActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.net.UnknownHostException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response

class RegisterFragment : NetworkFragment(), CoroutineScope {
    /**
     * This scope runs on the main dispatcher, but the photo resize is launched on lifecycleScope,
     * not on this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main
    /**
     * Path of the photo to upload. It is set only after a gallery pick or a camera shot succeeds,
     * and onSendClick still checks that the file exists.
     */
    private var mCurrentPhotoPath: String? = null
    private var progressFragment: ProgressFragment? = null
    private lateinit var mBinding: FragmentRegisterBinding
    /**
     * Set by initTempUri. Both sources write into this single file, so each new pick or shot
     * overwrites the previous photo.
     */
    private var tmpImageCapturePath: String? = null
    /**
     * Creates the ProgressFragment lazily and then reuses it, so the show in onSendClick and the
     * dismiss in the observer act on the same instance.
     */
    fun getProgressFragment(): ProgressFragment {
        if (progressFragment == null) progressFragment = ProgressFragment()
        return progressFragment!!
    }


    /**
     * A null uri means the picker was closed without a choice.
     */
    private val pickMedia =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                Log.d("PhotoPicker", "Selected URI: $uri")
                // Called only for its side effect of setting tmpImageCapturePath; the returned URI
                // is not used here.
                initTempUri()
                val path = PhotoHelper.getPath(uri)
                // Copies the file resolved by PhotoHelper.getPath over the temp image, replacing
                // any earlier photo; a null path throws here.
                File(path!!).
                copyTo(File(tmpImageCapturePath!!), overwrite = true)
                mCurrentPhotoPath = tmpImageCapturePath
                updateChooseBtnText()
            } else {
                Log.d("PhotoPicker", "No media selected")
            }
        }

    /**
     * TakePicture reports true once the camera has saved into the URI given at launch, and only
     * then does the temp path become the current photo.
     */
    private val capturePhoto =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { result ->
            if (result) tmpImageCapturePath?.let {
                mCurrentPhotoPath = it
                updateChooseBtnText()
            }
        }

    /**
     * Builds filesDir/<temp_images_dir>/<temp_image>; mkdir simply returns false when the folder
     * already exists. The authority string must match the FileProvider authority the app
     * registers, or getUriForFile throws.
     */
    private fun initTempUri(): Uri {
        val tempImagesDir = File(requireContext().filesDir, getString(R.string.temp_images_dir))
        tempImagesDir.mkdir()
        val tempImage = File(tempImagesDir, getString(R.string.temp_image))
        tmpImageCapturePath = tempImage.absolutePath
        return FileProvider.getUriForFile(
            requireContext(),
            requireContext().packageName + ".file.provider",
            tempImage
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding's listener variable is this fragment, which exposes onChoosePhotoClick and
        // onSendClick taking a View.
        mBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_register, container, false
        )
        mBinding.listener = this
        // addRule with 0 as the subject switches ALIGN_PARENT_TOP off for the activity's content
        // frame. The !! throws if that frame is absent.
        val contentFrame = activity?.findViewById<FrameLayout>(R.id.content_frame)
        (contentFrame!!.layoutParams as RelativeLayout.LayoutParams).addRule(
            RelativeLayout.ALIGN_PARENT_TOP,
            0
        )
        return mBinding.root
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // 213 matches the request in takePictureFromCamera. An empty grantResults also passes all,
        // but takePictureFromCamera rechecks the permission itself before launching.
        if (requestCode == 213) {
            if (grantResults.all { e -> e == PackageManager.PERMISSION_GRANTED })
                takePictureFromCamera()
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Prefills the field with the previously saved account.
        mBinding.etAccount.setText(Settings.getAccount())
    }

    /**
     * Relabels the button with the file name only when a path is set and the file is on disk.
     */
    private fun updateChooseBtnText() {
        if (mCurrentPhotoPath != null) {
            val image = File(mCurrentPhotoPath!!)
            if (image.exists()) {
                mBinding.bChooseFile.text = getString(R.string.chosen, image.name)
            }
        }
    }

    fun onChoosePhotoClick(v: View) {
        dispatchTakePicture()
    }

    /**
     * Item 0 opens the gallery for any image type, and every other index goes to the camera.
     */
    private fun dispatchTakePicture() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.choose_source)
            .setItems(
                arrayOf<CharSequence>(
                    getString(R.string.open_gallery),
                    getString(R.string.open_camera)
                )
            ) { _: DialogInterface?, which: Int ->
                if (0 == which) pickMedia.launch("image/*")
                else takePictureFromCamera()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Without the permission, this requests it and returns, so the capture resumes only from
     * onRequestPermissionsResult.
     */
    private fun takePictureFromCamera() {
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                213
            )
            return
        }
        capturePhoto.launch(initTempUri())
    }

    /**
     * Checks run in a fixed order, and the first failing one shows its toast and stops the send.
     */
    fun onSendClick(v: View) {
        val account = mBinding.etAccount.text.toString()
        if (!Settings.isValidEmail(account)) {
            Toast.makeText(getActivity(), R.string.email_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        val fio = mBinding.etFIO.text.toString()
        // Splits on whitespace and drops the empty pieces, so at least three words are needed,
        // e.g. "A B C" gives 3.
        if (TextUtils.isEmpty(fio) || fio.split("\\s".toRegex()).filter { it.isNotEmpty() }.size < 3) {
            Toast.makeText(getActivity(), R.string.wrong_fio, Toast.LENGTH_SHORT).show()
            return
        }
        // The file is checked again because a path alone does not guarantee the temp image still
        // exists.
        if (mCurrentPhotoPath == null || !File(mCurrentPhotoPath!!).exists()) {
            Toast.makeText(getActivity(), R.string.need_reference_image, Toast.LENGTH_LONG).show()
            return
        }

        if (!mBinding.cbConfirmation.isChecked) {
            Toast.makeText(getActivity(), R.string.need_acces_for_send_data, Toast.LENGTH_LONG)
                .show()
            return
        }
        // The dialog is shown before resizing and is dismissed only by the observer's onError or
        // onComplete.
        getProgressFragment().show(childFragmentManager, "progress")
        // Shrink the photo to about 1 MB before uploading it
        resizeImage(mCurrentPhotoPath!!, 1024L * 1024L) {
            // Reopens the path after PhotoHelper has rewritten the file, so the smaller image is
            // what gets uploaded.
            val image = File(mCurrentPhotoPath)
            // Sends four parts: the lowercased account, the name, the device UUID and the image
            // under the field name "document". The subscription is kept in NetworkFragment's
            // composite disposable.
            getCompositeDisposable().add(
                ServiceGenerator.getServerApi().register(
                    RequestBody.create(MultipartBody.FORM, account.toLowerCase()),
                    RequestBody.create(MultipartBody.FORM, fio),
                    RequestBody.create(MultipartBody.FORM, Settings.getUUID()),
                    MultipartBody.Part.createFormData(
                        "document", image.name,
                        RequestBody.create(MediaType.parse("image/*"), image)
                    )
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableObserver<Response<ResponseSuccess>>() {
                        // Set in onNext and read in onComplete, because Retrofit emits the
                        // response before completing.
                        private var success = false
                        override fun onNext(responseSuccess: Response<ResponseSuccess>) {
                            // For a non-2xx response, only 413 gets a toast (image too large).
                            // Other codes leave success false, so onComplete just dismisses the
                            // dialog.
                            if (responseSuccess.isSuccessful) {
                                success = responseSuccess.body()!!.success
                            } else if (responseSuccess.code() == 413) Toast.makeText(
                                getActivity(),
                                R.string.image_too_high,
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // A failed DNS lookup is reported as no connection, and every other error
                        // as an unknown server error.
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            if (e is UnknownHostException) Toast.makeText(
                                getActivity(),
                                R.string.no_internet_connection,
                                Toast.LENGTH_SHORT
                            ).show() else Toast.makeText(
                                getActivity(),
                                R.string.unknown_server_error,
                                Toast.LENGTH_SHORT
                            ).show()
                            getProgressFragment().dismiss()
                        }

                        // On success this stores the account as typed, not lowercased, sets unlock
                        // status 2, shows a confirmation dialog and switches the activity to the
                        // content fragment.
                        override fun onComplete() {
                            getProgressFragment().dismiss()
                            if (success) {
                                Settings.setAccount(account)
                                Settings.setUnlockStatus(2)
                                AlertDialog.Builder(requireContext()).setMessage(R.string.register_data_sent).setPositiveButton(R.string.ok, null).show()
                                (activity as MainActivity).selectItem(MainActivity.CONTENT_FRAGMENT, false)
                            }
                        }
                    })
            )
        }
    }


    /**
     * The resize runs on the IO dispatcher, and the callback is posted back to Main. If
     * lifecycleScope is cancelled before withContext, the callback does not run.
     */
    private fun resizeImage(path: String, preferredSize: Long, callback: () -> Unit){
        lifecycleScope.launch(Dispatchers.IO) {
            PhotoHelper.resizeImage(path, preferredSize)
            withContext(Dispatchers.Main) {
                callback()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineContext.cancel()
    }
}
