/*
 * Runs the main screen for a logged-in manager: five fragments sit behind a bottom navigation bar,
 * and a side drawer holds an organization tree and a video tree. onCreate finds the views,
 * registers with EventBus, asks for permissions, then starts asynchronous OkHttp requests for the
 * organization tree root, the app version and the notification setting. Each request is built here
 * and handed to a callback class that is given this activity, so results come back through methods
 * such as addTreeView, addVideoTreeView and updateAppVersion. lastIndex records the visible tab,
 * sets the camera query value and decides whether badge events show or clear the counters held in
 * App.
 */
package com.gallaria.logistics.activitves.manager

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.gson.Gson
import com.gallaria.logistics.App
import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.ManagerLoginActivity
import com.gallaria.logistics.activitves.manager.fragment.EventFragment
import com.gallaria.logistics.activitves.manager.fragment.HomeFragment
import com.gallaria.logistics.activitves.manager.fragment.NotifyEventFragment
import com.gallaria.logistics.activitves.manager.fragment.SettingsFragment
import com.gallaria.logistics.activitves.manager.fragment.VehicleVideoFragment
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.entity.TreeChild
import com.gallaria.logistics.entity.TreeChildVehicle
import com.gallaria.logistics.entity.TreeParent
import com.gallaria.logistics.entity.Update
import com.gallaria.logistics.event.AuditClickEvent
import com.gallaria.logistics.event.AuditEvent
import com.gallaria.logistics.event.CompanyEvent
import com.gallaria.logistics.event.NotifyClickEvent
import com.gallaria.logistics.event.NotifyEvent
import com.gallaria.logistics.event.VehicleVideoEvent
import com.gallaria.logistics.tree.IconTreeItemHolder
import com.gallaria.logistics.util.BadgeUtils
import com.gallaria.logistics.util.DownloadManagerUtil
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.NotificationUtils
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView

import java.util.ArrayList

import okhttp3.OkHttpClient
import okhttp3.Request

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = ARouterImpl.ACTIVITY_MANAGER_MAIN)
class ManagerMainActivity : AppCompatActivity() {


    private var secondRoot: MutableList<TreeNode>? = null
    private var videoSecondRoot: MutableList<TreeNode>? = null
    var childTreeData : TreeChildVehicle? = null

    /**
     * Tree shown in containerView. addTreeView rebuilds it each time it runs, replacing the
     * previous view.
     */
    var orgTreeView : AndroidTreeView? = null
    var videoTreeView : AndroidTreeView? = null

    /**
     * Time of the last back press in milliseconds. Starting at 0 means the first press always
     * falls outside the 2000 ms window.
     */
    var lastBackTime = 0L

    private var mFilterEditText: EditText? = null
    private var mSearchBtn: Button? = null

    var notifyText: TextView? = null
    var auditText: TextView? = null

    var navView: BottomNavigationView? = null
    private lateinit var mFragments: ArrayList<Fragment>

    /**
     * Index into mFragments of the visible tab, starting at 0. setFragmentPosition reads it before
     * overwriting it, and childTree and the badge handlers branch on it.
     */
    var lastIndex = 0

    var drawerLayout: DrawerLayout? = null
    private var containerView: ViewGroup? = null
    private var containerVideoView: ViewGroup? = null

    /**
     * Makes requestPermission ask at most once for each instance of this activity.
     */
    private var isPermissionRequested = false

    /**
     * Set to true just before a click starts a childTree request. While it is true, the click
     * listeners ignore leaf nodes, so a second expansion cannot start. It is public, and the shown
     * code only sets it to true.
     */
    var isLoading = false

    /**
     * The order matters. drawerLayout must be found before init, because init looks up the filter
     * field through it. initBottom must set navView before initBottomData adds badges to it.
     * Registration comes after initBottomData because sticky badge events arrive during register
     * and dereference auditText and notifyText.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager_main)


        drawerLayout = findViewById(R.id.drawer_layout)
        init()
        // init finishes the activity when no login is stored. Returning here stops the rest of the
        // setup from running on a screen that is closing.
        if (isFinishing) return
        initBottom()
        initBottomData()
        EventBus.getDefault().register(this)
        requestPermission()
        orgTreeRootData()
        update()
        checkNotify()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Sends a GET to the version endpoint, with the query string built by HttpUtils.doGet(). The
     * response is handled asynchronously by UpdateCallback.
     */
    private fun update () {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(Constant.serverPath+"/user/appVesion?"+HttpUtils.doGet())
            .get()
            .build()

        client.newCall(request).enqueue(UpdateCallback(this))
    }

    /**
     * Shows the update dialog with the version and change notes from data. The OK button starts a
     * download of data.updateUrl, labelled with data.version, and then closes the dialog.
     * forceUpdate is dereferenced with !!, so a null value throws. When it is true, the cancel
     * button is hidden and setCancelable(false) stops the back key from closing the dialog.
     */
    fun updateAppVersion (data: Update.Data) {
        val dialog_view = View.inflate(
            this,
            R.layout.dialog_update,
            null
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle(null)
            .setView(dialog_view)
            .show()

        val btn_ok = dialog_view.findViewById<TextView>(R.id.btn_ok)
        val btn_cancel = dialog_view.findViewById<TextView>(R.id.btn_cancel)
        val versionText = dialog_view.findViewById<TextView>(R.id.update_version)
        val descriptionText = dialog_view.findViewById<TextView>(R.id.update_description)

        versionText?.text = "版本更新-v" + data.version
        descriptionText?.text = data.modification
        btn_ok.text = "更新"

        btn_ok.setOnClickListener {
            val download = DownloadManagerUtil(this@ManagerMainActivity)
            download.download(
                this,
                data.updateUrl,
                "马路天使",
                data.version
            )
            dialog.dismiss()
        }

        btn_cancel.setOnClickListener(
            DismissDialogListener(
                dialog
            )
        )
        if (data.forceUpdate!!) {
            btn_cancel.visibility = View.GONE
            dialog.setCanceledOnTouchOutside(data.forceUpdate!!)
            dialog.setCancelable(false)
        } else {
            btn_cancel.visibility = View.VISIBLE
        }
        dialog.show()

    }
    /**
     * Acts only on nodes with no children attached yet. A node typed "vehicle", or an item
     * carrying a vehicle, posts VehicleVideoEvent with its id and number and closes the drawer.
     * Any other leaf is treated as an organization, and its children are fetched into that node.
     * Clicks while isLoading is true, or on values that are not IconTreeItem, do nothing.
     */
    private val nodeClickListener = TreeNode.TreeNodeClickListener {node, value ->

        if (node.children.size < 1) {
            if (!isLoading) {
                if (value !is IconTreeItemHolder.IconTreeItem) {
                    return@TreeNodeClickListener
                }
                val item = value
                if (item.children != null && item.children.type == "vehicle") {
                    EventBus.getDefault().post(VehicleVideoEvent(item.children.id!!, item.children.number!!))
                    drawerLayout?.closeDrawers()
                } else {
                    if (item.vehicle != null) {
                        //点击车辆视频
                        EventBus.getDefault().post(VehicleVideoEvent(item.vehicle.id!!, item.vehicle.number!!))
                        drawerLayout?.closeDrawers()
                    } else {
                        isLoading = true
                        // The click is passed to the tree node so that ChildTreeCallback, which is
                        // given parentNode, can attach the fetched children under it.
                        childTree(item.children!!.code!!, item.children!!.orgCode!!, node)
                    }
                }
            }
        }
    }

    /**
     * Same branching as nodeClickListener. This is the listener set on the video tree.
     */
    private val videoNodeClickListener = TreeNode.TreeNodeClickListener {node, value ->

        if (node.children.size < 1) {
            if (!isLoading) {
                if (value !is IconTreeItemHolder.IconTreeItem) {
                    return@TreeNodeClickListener
                }
                val item = value
                if (item.children != null && item.children.type == "vehicle") {
                    EventBus.getDefault().post(VehicleVideoEvent(item.children.id!!, item.children.number!!))
                    drawerLayout?.closeDrawers()
                } else {
                    if (item.vehicle != null) {
                        //点击车辆视频
                        EventBus.getDefault().post(VehicleVideoEvent(item.vehicle.id!!, item.vehicle.number!!))
                        drawerLayout?.closeDrawers()
                    } else {
                        isLoading = true
                        childTree(item.children!!.code!!, item.children!!.orgCode!!, node)
                    }
                }
            }
        }
    }



    /**
     * Wraps the root data in a TreeChild.Children entry, so the root item carries the same code,
     * orgCode, id, type and companyFlag fields that click handlers read from child items. It then
     * builds a fresh tree, places it in containerView and expands the root. Finally it posts
     * CompanyEvent with the root id.
     */
    internal fun addTreeView (data: TreeParent.Data) {

        val rootEntry = TreeChild.Children()
        rootEntry.name = data.text
        rootEntry.code = data.code
        rootEntry.orgCode = data.orgCode
        rootEntry.id = data.id
        rootEntry.type = data.type
        rootEntry.companyFlag = data.companyFlag
        val firstRoot = TreeNode(
            IconTreeItemHolder.IconTreeItem(
                R.mipmap.ic_org,
                data.text,
                children = rootEntry
            )
        )
        val root = TreeNode.root()
        // The request is asynchronous. The root is attached and shown at once, and its children
        // are added under firstRoot when the response arrives.
        childTree(data.code!!, data.orgCode!!, firstRoot)
        root.addChildren(firstRoot)

        orgTreeView = AndroidTreeView(this, root)
        orgTreeView?.setDefaultViewHolder(IconTreeItemHolder::class.java)
        orgTreeView?.setDefaultNodeClickListener(NodeClickListener(this))
        orgTreeView?.setSelectionModeEnabled(true)
        containerView?.removeAllViews()
        containerView?.addView(orgTreeView!!.view)
        containerView?.setVerticalScrollBarEnabled(false)
        orgTreeView?.expandNode(firstRoot)
        EventBus.getDefault().post(CompanyEvent(data.id))
    }

    /**
     * Builds the video tree the same way, but the root item holds only the display text and no
     * Children entry. The view replaces anything already in containerVideoView.
     */
    internal fun addVideoTreeView (data: TreeParent.Data) {

        val root = TreeNode.root()
        val firstRoot = TreeNode(
            IconTreeItemHolder.IconTreeItem(
                R.mipmap.ic_org,
                data.text,
                children = null
            )
        )
        childTree(data.code!!, data.orgCode!!, firstRoot)
        root.addChildren(firstRoot)

        videoTreeView = AndroidTreeView(this, root)
        videoTreeView?.setDefaultViewHolder(IconTreeItemHolder::class.java)
        videoTreeView?.setDefaultNodeClickListener(videoNodeClickListener)
        videoTreeView?.setSelectionModeEnabled(true)
        videoTreeView?.expandNode(firstRoot)
        containerVideoView?.removeAllViews()
        containerVideoView?.setVerticalScrollBarEnabled(false)
        containerVideoView?.addView(videoTreeView!!.view)
    }


    /**
     * The token comes from the "login" JSON stored in the "nova_manager" preferences, parsed as
     * Login. A missing data field throws. The camera value is empty when lastIndex is 0 and "1"
     * otherwise. For example, a click on tab 1 sends camera=1, while the organization tab sends
     * camera=.
     */
    internal fun childTree(code: String, orgCode: String, parentNode: TreeNode) {
        val client = OkHttpClient()
        val camera = if (lastIndex == 0) "" else "1"
        val request = Request.Builder()
            .url("${Constant.managerServerPath}/jstree/new/child?tuid=${Gson().fromJson(SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token}&parentCode=$code&orgCode=$orgCode&camera=$camera")
            .get()
            .build()
        client.newCall(request).enqueue(ChildTreeCallback(this, parentNode))
    }

    /**
     * Root request for the organization tree with camera=0. The response goes to
     * OrgTreeRootCallback.
     */
    private fun orgTreeRootData() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${Constant.managerServerPath}/jstree/root?tuid=${Gson().fromJson(SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token}&camera=0")
            .get()
            .build()
        client.newCall(request).enqueue(OrgTreeRootCallback(this))
    }
    /**
     * Root request for the video tree with camera=1. It runs every time tab 1 is selected, so the
     * video tree is fetched again on each visit.
     */
    private fun videoTreeRootData() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${Constant.managerServerPath}/jstree/root?tuid=${Gson().fromJson(SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token}&camera=1")
            .get()
            .build()
        client.newCall(request).enqueue(VideoTreeRootCallback(this))
    }

    /**
     * The vehicle number is passed through Uri.encode so that spaces or '&' stay inside one query
     * value. SearchCallback handles the result.
     */
    private fun search (searchText: String) {

        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${Constant.managerServerPath}/event/handled/find/vehicle?tuid=${Gson().fromJson(SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token}&vehicleNumber=${Uri.encode(searchText)}")
            .get()
            .build()
        client.newCall(request).enqueue(SearchCallback(this))
    }

    /**
     * Clears the whole "nova_manager" store, including the token, opens the login screen and
     * closes this one.
     */
    internal fun login() {
        SharedPreferencesUtils("nova_manager").clear()
        startActivity(Intent(this, ManagerLoginActivity::class.java))
        finish()
    }

    /**
     * Redirects to the login route through ARouter and finishes when no login string is stored.
     * Otherwise it finds the containers, wires the drawer-open button and wires the search button.
     */
    fun init() {
        if (StringUtils.empty(SharedPreferencesUtils("nova_manager").getString("login"))) {
            ARouter.getInstance().build(ARouterImpl.ACTIVITY_MANAGER_LOGIN).navigation()
            finish()
            return
        }
        containerView = findViewById(R.id.containerView)
        containerVideoView = findViewById(R.id.containerVideoView)

        mFilterEditText = drawerLayout?.findViewById(R.id.et_filter)
        mSearchBtn = drawerLayout?.findViewById(R.id.btn_search)
        findViewById<Button>(R.id.btn_open).setOnClickListener {
            drawerLayout?.openDrawer(GravityCompat.START)
        }
        mSearchBtn?.setOnClickListener {
            // The length is checked after trimming, so " a " counts as 1 character and is rejected
            // with a toast. Text that passes is sent untrimmed.
            if (mFilterEditText!!.text.toString().trim().length < 2) {
                if (mFilterEditText!!.text.toString().trim().length < 2) {
                    Toast.makeText(applicationContext, "请输入搜索内容", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            search(mFilterEditText!!.text.toString())
        }
    }

    /**
     * Exits only on a second press within 2000 ms. Example: a press at 10000 stores 10000. A press
     * at 11500 differs by 1500, so the activity closes. A press at 12500 instead differs by 2500,
     * so it shows the toast and stores 12500.
     */
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastBackTime< 2000) {
            super.onBackPressed()
        } else {
            lastBackTime = currentTime
            Toast.makeText(applicationContext, "再按一次退出", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The order in which fragments are added fixes the indexes used by setFragmentPosition, the
     * bottom-menu handler and the badge events: 0 home, 1 video, 2 audit, 3 notify, 4 settings.
     * The badge layouts are inflated against navView without attaching, then added to the audit
     * and notify item views. Each badge starts with the App counter and is hidden when that
     * counter is 0.
     */
    private fun initBottomData () {
        mFragments = ArrayList()
        mFragments.add(HomeFragment())
        mFragments.add(VehicleVideoFragment())
        mFragments.add(EventFragment())
        mFragments.add(NotifyEventFragment())
        mFragments.add(SettingsFragment())
        setFragmentPosition(0)

        //底部通知标签

        val itemNotify = navView!!.findViewById<BottomNavigationItemView>(R.id.navigation_event_notify)
        val badgeNotify = LayoutInflater.from(this).inflate(R.layout.menu_badge, navView, false)
        notifyText = badgeNotify.findViewById(R.id.tv_count)
        notifyText!!.text = App.mEventNotifyCount.toString()
        itemNotify.addView(badgeNotify)

        val itemAudit = navView!!.findViewById<BottomNavigationItemView>(R.id.navigation_event_audit)
        val badgeAudit = LayoutInflater.from(this).inflate(R.layout.menu_badge, navView, false)
        auditText = badgeAudit.findViewById(R.id.tv_count)
        auditText!!.text = App.mEventAuditCount.toString()
        itemAudit.addView(badgeAudit)

        if (App.mEventNotifyCount == 0) {
            notifyText!!.visibility = View.GONE
        } else {
            notifyText!!.visibility = View.VISIBLE
        }

        if (App.mEventAuditCount == 0) {
            auditText!!.visibility = View.GONE
        } else {
            auditText!!.visibility = View.VISIBLE
        }



    }

    /**
     * lastFragment is read before lastIndex is overwritten. Otherwise the new fragment would be
     * hidden instead of the old one. commitAllowingStateLoss lets the switch go through even after
     * the activity state has been saved. The branches then set which drawer container and open
     * button are visible. Tab 1 also reloads the video root. Tabs 2 and 3 reset their counter and
     * badge, because the user is now looking at those events.
     */
    private fun setFragmentPosition (position: Int) {
        val ft = supportFragmentManager.beginTransaction()
        val currentFragment = mFragments[position]
        val lastFragment = mFragments[lastIndex]
        lastIndex = position
        ft.hide(lastFragment)
        // A fragment is added to nav_host_fragment only the first time it is shown. After that it
        // is just hidden and shown, so its state is kept.
        if (!currentFragment.isAdded) {
            supportFragmentManager.beginTransaction().remove(currentFragment).commit()
            ft.add(R.id.nav_host_fragment, currentFragment)
        }
        ft.show(currentFragment)
        ft.commitAllowingStateLoss()
        if (position == 0) {
            findViewById<Button>(R.id.btn_open).visibility = View.VISIBLE
            containerView!!.visibility = View.VISIBLE
            containerVideoView!!.visibility = View.GONE
        } else if (position == 1){
            findViewById<Button>(R.id.btn_open).visibility = View.VISIBLE
            containerView!!.visibility = View.GONE
            containerVideoView!!.visibility = View.VISIBLE
            videoTreeRootData()
        } else if (position == 2) {
            //事件审核
            auditText!!.visibility = View.GONE
            App.mEventAuditCount = 0
            findViewById<Button>(R.id.btn_open).visibility = View.GONE
        } else if (position == 3) {
            //事件通知
            notifyText!!.visibility = View.GONE
            App.mEventNotifyCount = 0
            findViewById<Button>(R.id.btn_open).visibility = View.GONE
        } else if (position == 4) {
            findViewById<Button>(R.id.btn_open).visibility = View.GONE
        }
    }

    /**
     * Maps each menu id to a fragment index. Returning true lets the bar mark the tapped item as
     * selected. Labels are forced visible on every item.
     */
    private fun initBottom () {
        navView = findViewById(R.id.bottom_nav_view)
        navView?.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        navView!!.setOnNavigationItemSelectedListener {
            when(it.itemId) {
                R.id.navigation_home -> {
                    setFragmentPosition(0)
                }
                R.id.navigation_dashboard -> {
                    setFragmentPosition(1)
                }
                R.id.navigation_event_audit -> {
                    setFragmentPosition(2)
                }
                R.id.navigation_event_notify -> {
                    setFragmentPosition(3)
                }
                R.id.navigation_notifications -> {
                    setFragmentPosition(4)
                }
            }
            true
        }
    }

    /**
     * Runtime checks exist only from API 23 onward. Permissions that are not yet granted are
     * gathered and requested in one call with request code 0. Nothing is requested when all of
     * them are already granted.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isPermissionRequested) {
                isPermissionRequested = true
                val permissionsList = ArrayList<String>()
                val records = "android.permission.RECORD_AUDIO"
                val network = "android.permission.ACCESS_NETWORK_STATE"
                val sdcard = "android.permission.WRITE_EXTERNAL_STORAGE"
                val internet = "android.permission.INTERNET"
                val readPhoneState = "android.permission.READ_PHONE_STATE"
                val readExternalStorage = "android.permission.READ_EXTERNAL_STORAGE"

                val coarse = "android.permission.ACCESS_COARSE_LOCATION"
                val fine = "android.permission.ACCESS_FINE_LOCATION"

                val modifyAudio = "android.permission.MODIFY_AUDIO_SETTINGS"
                val writeSetting = "android.permission.WRITE_SETTINGS"

                val accessWifiState = "android.permission.ACCESS_WIFI_STATE"
                val changeWifiState = "android.permission.CHANGE_WIFI_STATE"
                val changeWifiMultiState = "android.permission.CHANGE_WIFI_MULTICAST_STATE"

                val permissions: Array<String> = arrayOf(records, network, internet, readPhoneState, sdcard, readExternalStorage, coarse, fine, modifyAudio, writeSetting, accessWifiState, changeWifiState, changeWifiMultiState)
                for (permission in permissions) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(permission)
                    }
                }
                if (!permissionsList.isEmpty()) {
                    //多个权限一起申请
                    this.requestPermissions(permissionsList.toTypedArray(), 0)
                }
            }
        }
    }

    /**
     * Sticky, so the latest AuditEvent is delivered as soon as the activity registers. The handler
     * runs on the main thread. Away from tab 2 it shows App.mEventAuditCount. On tab 2 it zeroes
     * the counter and hides the badge.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAuditEvent (event: AuditEvent) {
        if (lastIndex != 2) {
            auditText!!.text = App.mEventAuditCount.toString()
            auditText!!.visibility = View.VISIBLE
        } else {
            App.mEventAuditCount = 0
            auditText!!.visibility = View.GONE
        }
    }

    /**
     * Works the same way as onAuditEvent, but for the notification counter and tab 3.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onNotifyEvent (event: NotifyEvent) {
        if (lastIndex != 3) {
            notifyText!!.text = App.mEventNotifyCount.toString()
            notifyText!!.visibility = View.VISIBLE
        } else {
            App.mEventNotifyCount = 0
            notifyText!!.visibility = View.GONE
        }
    }

    /**
     * Switches to tab 3 unless it is already shown. Setting selectedItemId fires the bottom-bar
     * listener, which calls setFragmentPosition(3). getItem(3) relies on the menu order matching
     * the fragment order. The app badge is set to the audit count, since the notify count has just
     * been zeroed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun notifyClickEvent (event: NotifyClickEvent) {
        if (lastIndex != 3) {
            runOnUiThread {
                App.mEventNotifyCount= 0
                BadgeUtils.setCount(App.mEventAuditCount, applicationContext)
                navView!!.selectedItemId = navView!!.menu.getItem(3).itemId
                notifyText!!.visibility = View.GONE
            }
        }
    }

    /**
     * Mirror of notifyClickEvent for tab 2. After the audit count is zeroed, the app badge is set
     * to the notification count.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun auditClickEvent (event: AuditClickEvent) {
        if (lastIndex != 2) {
            runOnUiThread {
                App.mEventAuditCount= 0
                BadgeUtils.setCount(App.mEventNotifyCount, applicationContext)
                navView!!.selectedItemId = navView!!.menu.getItem(2).itemId
                auditText!!.visibility = View.GONE
            }
        }
    }

    /**
     * Removes this subscriber so that EventBus keeps no reference to the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * When notifications are off, offers to open the app notification settings. The package and
     * uid are passed under several extra keys. If starting that screen throws, it falls back to
     * the app's details page, built from a package: URI.
     */
    private fun checkNotify () {
        if (!NotificationUtils.checkNotifySetting(this)) {
            AlertDialog.Builder(this)
                .setTitle("通知权限")
                .setMessage("尚未开启通知权限，点击去开启")
                .setPositiveButton("确认") { _, _ ->
                    try {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        intent.putExtra("android.intent.extra.CHANNEL_ID", applicationInfo.uid)
                        intent.putExtra("app_package", packageName)
                        intent.putExtra("app_uid", applicationInfo.uid)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                }
                .setNegativeButton("取消") { _, _ -> }
                .show()
        }
    }
}
