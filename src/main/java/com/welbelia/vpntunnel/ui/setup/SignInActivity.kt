/*
 * Collects a username and password and passes them to SignInPresenter.signIn when the user taps
 * the sign-in button or presses the keyboard Done action. Before each attempt, any error shown on
 * the TextInputLayout is cleared. The restore and get-started links go to the presenter, and
 * focusing either field logs an analytics event. The up arrow is shown unless the intent sets
 * extra_new_task to true. Connection and server failures go to MessageErrorRenderer, and
 * AuthenticationException goes to an InputErrorRenderer bound to the error layout. All three
 * exception types are paired with RenderOnlyErrorHandler.
 */
package com.welbelia.vpntunnel.ui.setup

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityOptionsCompat
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.welbelia.vpntunnel.analytics.Analytics
import com.welbelia.vpntunnel.analytics.AnalyticsEvent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.domain.exception.AuthenticationException
import com.welbelia.vpntunnel.domain.exception.ConnectionException
import com.welbelia.vpntunnel.domain.exception.ServerException
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.base.ProgressView
import com.welbelia.vpntunnel.presentation.base.error.ErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.ErrorRenderer
import com.welbelia.vpntunnel.presentation.base.error.InputErrorRenderer
import com.welbelia.vpntunnel.presentation.base.error.MessageErrorRenderer
import com.welbelia.vpntunnel.presentation.base.error.RenderOnlyErrorHandler
import com.welbelia.vpntunnel.presentation.setup.SignInPresenter
import com.welbelia.vpntunnel.presentation.setup.SignInView
import com.welbelia.vpntunnel.ui.extensions.bindClick
import com.welbelia.vpntunnel.ui.extensions.bindView
import com.calrevex.vpntunnel.android.R
import kotlin.reflect.KClass

class SignInActivity : BaseActivity<SignInPresenter, SignInView>(), ProgressView, SignInView {

    private val label: View by bindView(R.id.sign_in_label)
    private val btnSignIn: View by bindView(R.id.sign_in)
    private val userName: EditText by bindView(R.id.username)
    private val password: EditText by bindView(R.id.password)
    private val error: TextInputLayout by bindView(R.id.error)

    override var progressDialog: ProgressDialog? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_sign_in)

        // A missing extra reads as false, so the up arrow shows by default and is hidden only when
        // extra_new_task is true.
        supportActionBar?.setDisplayHomeAsUpEnabled(!intent.getBooleanExtra("extra_new_task", false))
        bindClick(btnSignIn) { submitForm() }
        bindClick(R.id.restore) { presenter.onRestoreClicked() }
        bindClick(R.id.link_get_started) { presenter.onGetStartedClicked() }
        password.setOnEditorActionListener(TextView.OnEditorActionListener
        { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Returns false even after submitting, so the event is not reported as
                    // consumed and the default handling of the Done action still runs.
                    submitForm(); false
                }
                else -> false
            }

        })
        // Only the gain of focus is tracked, so each entry into a field logs one event and leaving
        // the field logs nothing.
        userName.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) Analytics.track(AnalyticsEvent.UsernameFocused)
        }
        password.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) Analytics.track(AnalyticsEvent.PasswordFocused)
        }
    }
    private fun submitForm(){
        // Clearing first means an error from an earlier attempt is not left showing while the new
        // attempt runs.
        error.error = null
        // The text is passed exactly as typed, with no trimming or empty check done here.
        presenter.signIn(userName.text.toString(), password.text.toString())
    }

    override val transitionOptions: ActivityOptionsCompat
        get() = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
            android.support.v4.util.Pair<View, String>(label, getString(R.string.transition_logo_label)),
            android.support.v4.util.Pair<View, String>(btnSignIn, getString(R.string.transition_button))
        )

    /**
     * The type is inferred as SignInActivity, which satisfies the SignInView type the base class
     * expects.
     */
    override val self = this

    override fun createComponent(applicationComponent: ApplicationComponent): SignInComponent =
        DaggerSignInComponent.builder().applicationComponent(applicationComponent).build()


    override val context: Context
        get() = this

    override val progressCancelable: Boolean
        get() = false

    /**
     * Built lazily because InputErrorRenderer takes the error view, which is bound from the
     * layout. The view is looked up only on the first access of this map, after setContentView,
     * rather than during construction.
     */
    override val errorRenderers: Map<KClass<out Throwable>, ErrorRenderer> by lazy {
        super.errorRenderers + mapOf(
            ConnectionException::class to MessageErrorRenderer(),
            ServerException::class to MessageErrorRenderer(),
            AuthenticationException::class to InputErrorRenderer(error))
    }

    /**
     * Initialized eagerly since it refers to no views, and each of the three entries overrides any
     * base entry for the same exception type.
     */
    override val errorHandlers: Map<KClass<out Throwable>, ErrorHandler> =
        super.errorHandlers + mapOf(
            ConnectionException::class to RenderOnlyErrorHandler,
            ServerException::class to RenderOnlyErrorHandler,
            AuthenticationException::class to RenderOnlyErrorHandler)

    companion object
}
