/*
 * Starts app-wide services once per process. It builds the Dagger component on first use, injects
 * this class, then sets up crash reporting, debug tools, logging, image loading and the chat SDK
 * before calling init() on the injected managers. The order in onCreate matters: injection comes
 * before the helpers because initLogging reads logsDir and initFreshchat reads regTokenStorage and
 * userManager. The last step takes the first user emission, fetches and sets a default protocol
 * once, and logs the result or the error. The chat identity tracks the user stream through a scan
 * that pairs the previous user with the current one.
 */
package com.welbelia.vpntunnel.core

import android.content.BroadcastReceiver
import android.os.Build
import android.support.multidex.MultiDexApplication
import android.text.format.DateFormat
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.facebook.stetho.Stetho
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatConfig
import com.welbelia.vpntunnel.ErrorHandler
import com.welbelia.vpntunnel.config.Analytics
import com.welbelia.vpntunnel.di.DaggerComponentHolder
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.di.component.DaggerApplicationComponent
import com.welbelia.vpntunnel.di.module.ApplicationModule
import com.welbelia.vpntunnel.di.module.NetworkModule
import com.welbelia.vpntunnel.domain.RegTokenStorage
import com.welbelia.vpntunnel.domain.model.DefaultProtocol
import com.welbelia.vpntunnel.domain.model.EmailContact
import com.welbelia.vpntunnel.domain.model.PhoneContact
import com.welbelia.vpntunnel.domain.model.User
import com.welbelia.vpntunnel.domain.protocol.ProtocolManager
import com.welbelia.vpntunnel.domain.purchase.PurchaseManager
import com.welbelia.vpntunnel.domain.user.UserManager
import com.welbelia.vpntunnel.logging.ConsoleLogTree
import com.welbelia.vpntunnel.logging.FileLogTree
import com.welbelia.vpntunnel.ui.picasso.PicassoRequestHandler
import com.welbelia.vpntunnel.vpn.AccountChangeReconnectInteractor
import com.welbelia.vpntunnel.vpn.NetworkTypeManager
import com.welbelia.vpntunnel.vpn.ProtocolChangeReconnectInteractor
import com.welbelia.vpntunnel.vpn.VpnErrorHandler
import com.squareup.leakcanary.LeakCanary
import com.squareup.picasso.Picasso
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasBroadcastReceiverInjector
import io.fabric.sdk.android.Fabric
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import timber.log.Timber
import java.io.File
import javax.inject.Inject

/**
 * Main application class provide some lifecycle methods and needed only for initialization of application services.
 */
class AndroidApplication : MultiDexApplication(), HasBroadcastReceiverInjector {

    /** Injector for broadcast receivers */
    @Inject
    lateinit var dispatchingBroadcastReceiver: DispatchingAndroidInjector<BroadcastReceiver>

    /**
     * This field and the next five injected objects are started by init() calls in onCreate, in
     * the same order they are declared here.
     */
    @Inject
    lateinit var errorHandler: ErrorHandler

    @Inject
    lateinit var networkTypeManager: NetworkTypeManager

    @Inject
    lateinit var vpnErrorHandler: VpnErrorHandler

    @Inject
    lateinit var accountChangeReconnectInteractor: AccountChangeReconnectInteractor

    @Inject
    lateinit var purchaseManager: PurchaseManager

    @Inject
    lateinit var userManager: UserManager

    @Inject
    lateinit var protocolChangeReconnectInteractor: ProtocolChangeReconnectInteractor

    @Inject
    lateinit var protocolManager: ProtocolManager

    @Inject
    lateinit var regTokenStorage: RegTokenStorage

    /**
     * Directory under which logFilePath builds the daily log file. It must be injected before
     * initLogging reads it.
     */
    @Inject
    lateinit var logsDir: File

    /**
     * The component is built on the first read of applicationComponent and gets this application
     * through ApplicationModule. VpnInstanceIdListenerService reaches it by casting
     * applicationContext to this class.
     */
    private val applicationComponentLazy: Lazy<ApplicationComponent> = lazy {
        DaggerApplicationComponent.builder()
                .applicationModule(ApplicationModule(this))
                .networkModule(NetworkModule())
                .build()
    }

    val applicationComponent: ApplicationComponent by applicationComponentLazy


    /**
     * One holder exists per application instance and is exposed read-only through
     * appComponentHolder.
     */
    private val componentHolder = DaggerComponentHolder()

    val appComponentHolder: DaggerComponentHolder
        get() = componentHolder

    // <editor-fold defaultstate="collapsed" desc="Overrides">

    override fun onCreate() {
        super.onCreate()

        // this process only for LeakCanary
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }

        Stetho.initialize(
                Stetho.newInitializerBuilder(this)
                        .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                        .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
                        .build())

        LeakCanary.install(this)

        // Injection must happen before every later step, because the helpers and init calls read
        // lateinit fields. A lateinit field that is read before it is set throws
        // UninitializedPropertyAccessException.
        applicationComponent.inject(this)
        // The Analytics singleton gets its dependencies from the same component.
        applicationComponent.inject(Analytics.getInstance())

        initCrashlytics()
        initLogging()
        initPicasso()
        initFreshchat()

        // This runs after initLogging, so these lines reach both the console tree and the file
        // tree.
        logSystemInfo()

        // Catch previously undeliverable exceptions to not crash the app
        RxJavaPlugins.setErrorHandler(UndeliverableErrorLogger)

        // The activity lifecycle callbacks come from the component.
        registerActivityLifecycleCallbacks(applicationComponent.activityLifecycleCallbacks())

        errorHandler.init()
        networkTypeManager.init()
        vpnErrorHandler.init()
        accountChangeReconnectInteractor.init()
        purchaseManager.init()
        protocolChangeReconnectInteractor.init()

        // Both take(1) calls limit the chain to one run. If the user stream emits A and then B,
        // only A triggers the fetch, and only the first protocol result is logged before the chain
        // completes.
        val currentUserObservable = userManager.observeUser().take(1)
        val defaultProtocolObservable = currentUserObservable
                .switchMap { _ -> protocolManager.fetchAndSetDefaultProtocol() }
                .take(1)
        defaultProtocolObservable.subscribe(DefaultProtocolLogger, DefaultProtocolErrorLogger)

    }

    /**
     * Implementing HasBroadcastReceiverInjector lets Dagger's receiver injection find this
     * dispatcher through the application.
     */
    override fun broadcastReceiverInjector(): AndroidInjector<BroadcastReceiver> {
        return dispatchingBroadcastReceiver
    }

    // </editor-fold>

    /**
     * Initialisation of Crashlytics SDK.
     */
    private fun initCrashlytics() {
        Fabric.with(this, Crashlytics())
    }

    /**
     *  Initialize logging and related subsystems.
     */
    private fun initLogging() {

        // Both trees log at DEBUG and above. The file path is computed once, when the tree is
        // planted, so a process that runs past midnight keeps writing to the file named for the
        // day it started.
        Timber.plant(ConsoleLogTree(Log.DEBUG))
        Timber.plant(FileLogTree(Log.DEBUG, logFilePath))
    }

    /**
     * Initialise picasso with additional picasso request handler.
     * <p>
     * See {@link PicassoRequestHandler} for more details.
     */
    private fun initPicasso() {
        // Picasso accepts a singleton only once and throws if a default instance already exists,
        // so this must run before any Picasso.get/with call.
        Picasso.setSingletonInstance(Picasso.Builder(this).addRequestHandler(PicassoRequestHandler(this)).build())
    }

    private fun initFreshchat() {

        val freshchatConfig = FreshchatConfig("YOUR_FRESHCHAT_APP_ID",
                "YOUR_FRESHCHAT_APP_KEY")

        // The reseller user property is set on the instance before init is called with the config.
        Freshchat.getInstance(this).setUserProperty("reseller", "examplereseller").init(freshchatConfig)

        // Each token from regTokenStorage is forwarded to Freshchat. The subscription is never
        // disposed, so it lasts for the whole process.
        regTokenStorage.observeToken().subscribe { s -> Freshchat.getInstance(this).setPushRegistrationToken(s) }

        // distinctUntilChanged drops repeated equal users. The scan emits its (null, null) seed
        // first, and both checks below skip it. Example: users A and then B produce (null, A),
        // which only identifies A, and then (A, B).
        userManager.observeUser()
                .distinctUntilChanged()
                .scan(Pair<User?, User?>(null, null), UserPairAccumulator)
                .subscribe { (first, second) ->

                    if (first != null && second != null && first.id != second.id) {
                        // Resets only when the user switches between two non-null users whose ids
                        // differ.
                        Freshchat.resetUser(this)
                    }

                    if (second != null) {

                        val freshchat = Freshchat.getInstance(this)

                        val freshchatUser = freshchat.user
                        // A phone contact is also stored in the email field. Any other contact
                        // type clears the field to null.
                        freshchatUser.setEmail(when (second.contact) {
                            is EmailContact -> (second.contact as EmailContact).email
                            is PhoneContact -> (second.contact as PhoneContact).phone
                            else -> null
                        })

                        freshchatUser.setFirstName(second.name)

                        freshchat.setUser(freshchatUser)
                        // The user is identified by the user id as a string, with a null restore
                        // id.
                        freshchat.identifyUser(second.id.toString(), null)

                    }
                }
    }

    /**
     * Logs fixed version and build-type strings followed by Build fields describing the device and
     * SDK level.
     */
    private fun logSystemInfo() {
        Timber.i("version: 2.0.54")
        Timber.i("build type: release")
        Timber.i("SystemInfo: Board: " + Build.BOARD)
        Timber.i("SystemInfo: Brand: " + Build.BRAND)
        Timber.i("SystemInfo: Device: " + Build.DEVICE)
        Timber.i("SystemInfo: Model: " + Build.MODEL)
        Timber.i("SystemInfo: Product: " + Build.PRODUCT)
        Timber.i("SystemInfo: Display: " + Build.DISPLAY)
        Timber.i("SystemInfo: SDK: " + Build.VERSION.SDK_INT)
    }

    /** Path to log file for current day */
    private val logFilePath: String
        get() {
            // The getter recomputes the name on each access from the current time, giving "vpn-"
            // followed by the yyyy-MM-dd date and ".log", placed under logsDir.
            val appName = "vpn-"
            val date = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis())
            val fileName = "$appName$date.log"
            return File(logsDir, fileName).absolutePath
        }

    // <editor-fold desc="--- RX helpers">

    private object UndeliverableErrorLogger : Consumer<Throwable> {
        /**
         * This is installed as the RxJava global error handler, so undeliverable errors are logged
         * instead of being rethrown on the current thread.
         */
        override fun accept(throwable: Throwable) {
            Timber.e(throwable, "undeliverable exception")
        }
    }

    private object DefaultProtocolLogger : Consumer<DefaultProtocol> {
        override fun accept(defaultProtocol: DefaultProtocol) {
            Timber.d("set default proto " + defaultProtocol)
        }
    }

    private object DefaultProtocolErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Timber.e(t, "error fetching and setting default proto")
        }
    }

    /**
     * The previous current user shifts into first. Example: accumulator (A, B) with new user C
     * gives (B, C).
     */
    private object UserPairAccumulator : BiFunction<Pair<User?, User?>, User, Pair<User?, User?>> {
        override fun apply(acc: Pair<User?, User?>, user: User): Pair<User?, User?> {
            return Pair(acc.second, user)
        }
    }

    // </editor-fold>
}
