/*
 * Shows the privacy guide and checks the required permissions before the app moves on to mode
 * choice. It is also the consent-revocation screen when opened with the
 * is_from_mode_privacy_policy argument. Both start buttons call startUse, which either navigates
 * at once or asks PermissionManager to request permissions. The manager then reports back through
 * the PermissionCallback methods: they navigate when everything is granted, or show a
 * retry/settings dialog on denial. The guide_completed preference is set to true on proceeding and
 * to false on revocation, and MainActivity reads it at startup to decide whether to skip this
 * screen.
 */
package com.bytedance.pandabeautify

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.bytedance.pandabeautify.databinding.FragmentGuideBinding
import com.bytedance.pandabeautify.utils.AudioManager
import com.bytedance.pandabeautify.utils.PermissionManager
import com.bytedance.pandabeautify.utils.PermissionManager.PermissionState
import com.bytedance.pandabeautify.utils.PrivacyContentAdapter
import com.bytedance.pandabeautify.utils.SPUtils

/**
 * Passes itself as the callback to every requestPermissions and handlePermissionResult call, so
 * results come back through onPermissionResult, onAllPermissionsGranted and onPermissionDenied
 * below.
 */
class GuideFragment : Fragment(), PermissionManager.PermissionCallback {

    /**
     * Lives on the fragment instance, not the view. The welcome audio therefore plays once even
     * though checkAndUpdatePermissionState runs in onViewCreated and again on every onResume.
     */
    private var hasPlayedWelcomeAudio = false

    private val permissionManager = PermissionManager.getInstance()

    private var _binding: FragmentGuideBinding? = null

    /**
     * Set when the fragment is opened from mode choice's privacy link. It hides the agree button,
     * shows the back button, turns exit into revocation and suppresses the welcome audio.
     */
    private var isFromPrivacyPolicy = false

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentGuideBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 读取参数
        isFromPrivacyPolicy = arguments?.getBoolean("is_from_mode_privacy_policy") ?: false

        // The argument must already be read at this point, because the audio check inside uses
        // isFromPrivacyPolicy to stay silent in privacy-policy mode.
        checkAndUpdatePermissionState()

        binding.privacyRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        val privacyContent = resources.getStringArray(R.array.privacy_content).toList()
        binding.privacyRecyclerView.adapter = PrivacyContentAdapter(privacyContent)

        // Privacy-policy layout: only back and revoke are offered, and the exit button is
        // relabelled for revocation.
        if (isFromPrivacyPolicy) {
            binding.agreeAndUse.visibility = View.GONE
            binding.exit.text = "撤销同意隐私政策"
            binding.resultBackBtn.visibility = View.VISIBLE
        }

        binding.resultBackBtn.setOnClickListener {
            findNavController().popBackStack()
        }

        binding.startButton.setOnClickListener {
            startUse()
        }

        binding.agreeAndUse.setOnClickListener {
            startUse()
        }

        binding.exit.setOnClickListener {
            if (isFromPrivacyPolicy) {
                showPrivacyPolicyRevokeDialog()
            } else {
                // In normal guide mode, exit closes the whole activity rather than popping one
                // screen.
                requireActivity().finish()
            }
        }

        binding.privacyPolicyTextView.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.capcut.cn/")))
        }
    }

    /**
     * Used by both startButton and agreeAndUse. If all permissions are granted it navigates
     * immediately; otherwise the outcome arrives later through the callback methods, so nothing
     * else happens here after the request.
     */
    private fun startUse() {
        if (permissionManager.checkRequiredPermissions(requireContext()) == PermissionState.ALL_GRANTED) {
            proceedToNextScreen()
        } else {
            permissionManager.requestPermissions(this, this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reading on resume catches permissions changed in system settings after
        // openAppSettings. hasPlayedWelcomeAudio stops this call from replaying the welcome.
        checkAndUpdatePermissionState()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (!permissionManager.handlePermissionResult(
                requestCode,
                permissions,
                grantResults,
                this,
                this
            )
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun checkAndUpdatePermissionState() {
        val permissionState = permissionManager.checkRequiredPermissions(requireContext())

        updateUIForPermissionState(permissionState)

        // Plays at most once and never in privacy-policy mode. If any permission is missing, the
        // clip that also asks for permissions is chosen instead of the plain welcome.
        if (!hasPlayedWelcomeAudio && !isFromPrivacyPolicy) {
            hasPlayedWelcomeAudio = true

            when (permissionState) {
                PermissionState.ALL_GRANTED -> {
                    AudioManager.getInstance().playBuiltInAudio(
                        requireContext(),
                        AudioManager.AudioType.WELCOME
                    )
                }

                else -> {
                    AudioManager.getInstance().playBuiltInAudio(
                        requireContext(),
                        AudioManager.AudioType.WELCOME_AND_PERMISSION_REQUEST
                    )
                }
            }
        }

    }

    /**
     * Resets the start button to its start label and enabled state; startUse then decides whether
     * to navigate or request.
     */
    private fun updateUIForPermissionState(permissionState: PermissionState) {
        binding.startButton.text = getString(R.string.button_start_app)
        binding.startButton.isEnabled = true
    }

    private fun showPermissionDeniedDialog(
        deniedPermissions: List<String>,
        shouldShowRationale: Boolean
    ) {
        // The rationale flag picks both the message and the positive action: retrying the request,
        // or opening app settings, after which onResume re-reads the state.
        val message = if (shouldShowRationale) {
            getString(R.string.permission_denied_rationale)
        } else {
            getString(R.string.permission_denied_permanently)
        }

        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.permission_dialog_title))
            .setMessage(message)
            .setPositiveButton(
                if (shouldShowRationale) getString(R.string.permission_retry)
                else getString(R.string.permission_goto_settings)
            ) { _, _ ->
                if (shouldShowRationale) {
                    permissionManager.requestPermissions(this, this)
                } else {
                    permissionManager.openAppSettings(requireContext())
                }
            }
            .setNegativeButton(getString(R.string.permission_cancel), null)
            .show()
    }

    private fun showPrivacyPolicyRevokeDialog() {
        // Not cancelable by back or by touching outside, so the dialog only closes through one of
        // its two buttons.
        val dialog = AlertDialog.Builder(requireContext(), R.style.CustomAlertDialog).create()
        val view =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_privacy_revoke, null)
        dialog.setView(view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        val btnRevoke = view.findViewById<AppCompatButton>(R.id.btn_revoke)
        val btnAgree = view.findViewById<AppCompatButton>(R.id.btn_agree)

        btnRevoke.setOnClickListener {
            // 撤销隐私政策，更新数据状态
            SPUtils.getInstance(requireContext()).putBoolean("guide_completed", false)
            // With guide_completed now false, MainActivity no longer skips ahead, so the next
            // launch opens this guide again.
            requireActivity().finish()
            dialog.dismiss()
        }

        btnAgree.setOnClickListener {
            // Keeping consent only closes the dialog and leaves the user on this screen.
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun proceedToNextScreen() {
        // Written before navigating so that later launches go straight to mode choice.
        SPUtils.getInstance(requireContext()).putBoolean("guide_completed", true)

        // Popping GuideFragment inclusively removes it from the back stack, so pressing back from
        // mode choice does not return here.
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.GuideFragment, true)
            .build()
        findNavController().navigate(
            R.id.action_GuideFragment_to_ModeChooseFragment,
            null,
            navOptions
        )
    }

    /**
     * Called for every outcome but only refreshes the button; navigation and dialogs come from the
     * two callbacks below.
     */
    override fun onPermissionResult(
        state: PermissionManager.PermissionState,
        grantedPermissions: List<String>,
        deniedPermissions: List<String>
    ) {
        updateUIForPermissionState(state)
    }

    /**
     * Same endpoint that startUse reaches when the permissions were already granted.
     */
    override fun onAllPermissionsGranted() {
        proceedToNextScreen()
    }

    override fun onPermissionDenied(deniedPermissions: List<String>, shouldShowRationale: Boolean) {
        showPermissionDeniedDialog(deniedPermissions, shouldShowRationale)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the destroyed view; reading binding after this throws until onCreateView runs
        // again.
        _binding = null
    }
}
