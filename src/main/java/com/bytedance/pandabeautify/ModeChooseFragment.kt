/*
 * Lets the user pick one of three analysis modes, or open the guide in privacy-policy mode. Each
 * mode button navigates to the beautify screen with the mode's value under the "mode" argument.
 * The mode-choice audio plays whenever the view is created, including when the user returns here
 * from the back stack.
 */
package com.bytedance.pandabeautify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.databinding.FragmentModeChooseBinding
import com.bytedance.pandabeautify.utils.AudioManager

class ModeChooseFragment : Fragment() {

    private var _binding: FragmentModeChooseBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentModeChooseBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AudioManager.getInstance().playBuiltInAudio(
            requireContext(),
            AudioManager.AudioType.CHOOSE_MODE
        )

        binding.skinAnalysisBtn.setOnClickListener {
            gotoBeautify(AnalysisMode.SKIN)
        }
        binding.lightBeautifyAnalysisBtn.setOnClickListener {
            gotoBeautify(AnalysisMode.LIGHT_BEAUTIFY)
        }
        binding.heavyBeautifyAnalysisBtn.setOnClickListener {
            gotoBeautify(AnalysisMode.HEAVY_BEAUTIFY)
        }

        // Sets is_from_mode_privacy_policy so GuideFragment shows its back/revoke layout and stays
        // silent. No popUpTo is given, so back returns here.
        binding.privacyPolicy.setOnClickListener {
            findNavController().navigate(
                R.id.action_ModeChooseFragment_to_GuideFragment,
                Bundle().apply {
                    putBoolean("is_from_mode_privacy_policy", true)
                }
            )
        }


    }

    private fun gotoBeautify(mode: AnalysisMode) {
        // Popping GuideFragment inclusively removes any guide entry still on the back stack
        // beneath this screen.
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.GuideFragment, true)
            .build()
        findNavController().navigate(
            R.id.action_ModeChooseFragment_to_BeautifyFragment,
            Bundle().apply {
                // Passed as a string, so the receiving screen must read it with getString under
                // the same key.
                putString("mode", mode.value)
            },
            navOptions
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding with the view; binding throws if it is read before the next
        // onCreateView.
        _binding = null
    }
}
