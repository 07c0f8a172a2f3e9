/*
 * Shows a list of promocode items above a text field and button for applying a new code. The views
 * are bound once the layout is set in onCreate. The button sends the typed text to the presenter,
 * which answers through the PromocodesView methods: clear the field and show a toast on success,
 * show an empty-code error on the input layout, or switch the inputs on or off. Items reach the
 * RecyclerView through showPromocodes, and each item's subtype picks its renderer. The two
 * error-handler maps add handlers for ApiError and AuthError to the base activity's maps.
 */
package com.welbelia.vpntunnel.ui.promocode

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.welbelia.vpntunnel.b.b.ApiError
import com.welbelia.vpntunnel.b.b.AuthError
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.g.f.PromocodesPresenter
import com.welbelia.vpntunnel.g.f.PromocodesView
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.base.ItemRenderer
import com.welbelia.vpntunnel.presentation.base.LoadingView
import com.welbelia.vpntunnel.presentation.base.error.ApiErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.DefaultErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.ErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.ExtraErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.InputErrorHandler
import com.welbelia.vpntunnel.ui.a.AdapterUtils
import com.welbelia.vpntunnel.ui.common.ViewBinding
import com.welbelia.vpntunnel.ui.promocode.a.PromocodeCodeRenderer
import com.welbelia.vpntunnel.ui.promocode.a.PromocodeUsedRenderer
import com.welbelia.vpntunnel.ui.util.ClickBinder
import com.calrevex.vpntunnel.android.R
import com.pedrogomez.renderers.ListAdapteeCollection
import com.pedrogomez.renderers.RVRendererAdapter
import com.pedrogomez.renderers.RendererBuilder
import kotlin.reflect.KClass

class PromocodesActivity : BaseActivity(), LoadingView, PromocodesView {

    override fun getComponent(applicationComponent: ApplicationComponent): PromocodesComponent =
            DaggerPromocodesComponent.builder()
                    .applicationComponent(applicationComponent)
                    .build()

    /**
     * The cast is checked on every access and throws ClassCastException if the base activity's
     * presenter is not a PromocodesPresenter.
     */
    private val presenter get() = activityPresenter as PromocodesPresenter

    /**
     * Exposes this activity as the PromocodesView the base class works with.
     */
    override val view: PromocodesView = this

    private val content by ViewBinding.bind<RecyclerView>(this, R.id.content)

    private val btnUse by ViewBinding.bind<Button>(this, R.id.promocode_apply_btn)

    private val editCode by ViewBinding.bind<EditText>(this, R.id.promocode_edit)

    private val editCodeInput by ViewBinding.bind<TextInputLayout>(this, R.id.promocode_input)

    override val progressBar by ViewBinding.bind<View>(this, R.id.loading)

    /**
     * Built on first use, which is the attach in onCreate, so the factory runs once per activity
     * instance.
     */
    private val adapter by lazy { PromocodeAdapterFactory.createAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promocode)

        // Safe calls mean a missing RecyclerView leaves the screen without a list instead of
        // crashing.
        content?.adapter = adapter
        content?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // The field's text is read at click time, so the presenter gets what is typed when the
        // button is pressed.
        ClickBinder.click(this, R.id.promocode_apply_btn) { presenter.usePromocode(editCode.text.toString()) }
    }

    /**
     * Public but not part of PromocodesView, so a caller needs the activity type to deliver items.
     */
    fun showPromocodes(data: List<PromocodeItem>) {
        AdapterUtils.setItems(adapter, data)
    }

    /**
     * Clears any earlier error before emptying the field, so a successful use leaves no stale
     * message under the input.
     */
    override fun onPromocodeUsed() {
        editCodeInput.error = null
        editCode.setText(null)
        Toast.makeText(this, R.string.promocode_use_success, Toast.LENGTH_SHORT).show()
    }

    override fun showEmptyCodeError() {
        editCodeInput.error = getString(R.string.promocodes_error_empty_code)
    }

    /**
     * The layout, field and button are toggled together so the code cannot be edited or
     * resubmitted while one is in flight.
     */
    override fun setInputsEnabled(enabled: Boolean) {
        editCodeInput.isEnabled = enabled
        editCode.isEnabled = enabled
        btnUse.isEnabled = enabled
    }

    // Built on every access, as it needs the bound input layout
    override val extraErrorHandlers: Map<KClass<out Throwable>, ExtraErrorHandler>
        get() = super.extraErrorHandlers + mapOf(
                AuthError::class to InputErrorHandler(editCodeInput)
        )

    /**
     * Set once at construction, unlike extraErrorHandlers, since it touches no views. With map
     * plus, the right side wins on duplicate keys, so these entries replace any base handlers for
     * ApiError and AuthError.
     */
    override val errorHandlers: Map<KClass<out Throwable>, ErrorHandler> =
        super.errorHandlers + mapOf(
                ApiError::class to ApiErrorHandler,
                AuthError::class to DefaultErrorHandler)

    /**
     * Keeps the renderer wiring out of the activity; its only entry point is createAdapter.
     */
    private object PromocodeAdapterFactory {
        fun createAdapter(): RVRendererAdapter<PromocodeItem> {
            // Holds one prototype renderer per item subtype.
            val rendererList = listOf<ItemRenderer<out PromocodeItem>>(
                    PromocodeUsedRenderer(), PromocodeCodeRenderer()
            )
            // The same list is given twice, as the stored list and as the builder's prototype
            // collection; the adapter starts with an empty item collection.
            return RVRendererAdapter(PromocodeRendererCollection(rendererList, rendererList), ListAdapteeCollection<PromocodeItem>())
        }

        private class PromocodeRendererCollection(
                private val rendererList: List<ItemRenderer<out PromocodeItem>>,
                collection: Collection<ItemRenderer<out PromocodeItem>>
        ) : RendererBuilder<PromocodeItem>(collection) {
            /**
             * The when has no else, so PromocodeItem has exactly these two subtypes; adding one
             * fails to compile until it gets a renderer here.
             */
            override fun getPrototypeClass(content: PromocodeItem): Class<*> = when (content) {
                is PromocodeItem.Used -> PromocodeUsedRenderer::class.java
                is PromocodeItem.Code -> PromocodeCodeRenderer::class.java
            }
        }
    }
}
