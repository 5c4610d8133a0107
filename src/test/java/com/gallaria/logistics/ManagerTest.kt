/*
 * Exercises the manager side of the app under Robolectric on a tall screen: login, the
 * organisation tree, the fleet map with clustered markers, a vehicle's daily track, the live video
 * grid, event audit with appeal and handling, manual events with voice prompts, push badges and
 * settings. Tests mostly open a manager session with `home`, switch tabs through the bottom
 * navigation and find views by their text with `all`, `withText` and `tap`. Static counters on
 * App, BadgeUtils and CustomManager are reset before each test, and every home opened is closed
 * after it. Cases are set up by editing the backend data in `db` directly, and results are read
 * back from it.
 */
package com.gallaria.logistics

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.Polyline
import com.gallaria.logistics.activitves.LoginActivity
import com.gallaria.logistics.activitves.ManagerLoginActivity
import com.gallaria.logistics.activitves.manager.EventAuditActivity
import com.gallaria.logistics.activitves.manager.ManagerMainActivity
import com.gallaria.logistics.activitves.manager.NotifyEventInfoActivity
import com.gallaria.logistics.activitves.manager.TrackActivity
import com.gallaria.logistics.activitves.manager.fragment.EventFragment
import com.gallaria.logistics.activitves.manager.fragment.EventGradeFragment
import com.gallaria.logistics.activitves.manager.fragment.HomeFragment
import com.gallaria.logistics.activitves.manager.fragment.NotifyEventFragment
import com.gallaria.logistics.activitves.manager.fragment.SettingsFragment
import com.gallaria.logistics.activitves.manager.fragment.VehicleVideoFragment
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.util.BadgeUtils
import com.gallaria.logistics.util.CustomManager
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.video.MultiSampleVideo
import com.gallaria.logistics.widget.MultiStateView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import stubserver.StubServer

/** The manager side, from its login to its settings (on a tall screen, so whole lists and video grids are laid out). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h1400dp")
class ManagerTest {
    /**
     * Getters, so each use reads the current application and the backend's current data rather
     * than values captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = Backend.server.db
    /**
     * The prefix of a vehicle's live stream urls; the channel number is appended, so live + 4 is
     * the stream of its fourth camera.
     */
    private val live = "rtmp://127.0.0.1/live/HY-T8-0001_"

    @Before
    fun newProcess() {
        // what a new process starts with: no counts
        App.mNotifyCount = 0; App.mEventNotifyCount = 0; App.mEventAuditCount = 0; BadgeUtils.count = 0
        CustomManager.players.clear()
    }

    /** The homes a test opened, closed after it, so that no video timer of theirs ticks on into a later test. */
    private val homes = mutableListOf<ActivityController<ManagerMainActivity>>()

    /**
     * Builds and sets up the home, then records its controller for `closeHomes`.
     */
    private fun openHome() = Robolectric.buildActivity(ManagerMainActivity::class.java).setup().also { homes += it }

    @After
    fun closeHomes() = homes.forEach { it.close() }

    private fun home(): ManagerMainActivity {
        // The session comes first, so the home finds a stored login; without one it goes to the
        // manager login instead.
        managerSession()
        return openHome().get()
    }

    /** The home's live video tab, with the fleet's truck 浙A35K21 picked in its tree. */
    private fun videoOfTheTruck(): ManagerMainActivity {
        val home = home()
        // The tree must have loaded its departments before switching tabs, or the video tab's tree
        // would have nothing to tap.
        until { home.findViewById<View>(R.id.containerView).withText("干线运输部") != null }
        home.navView!!.selectedItemId = R.id.navigation_dashboard
        val tree = home.findViewById<View>(R.id.containerVideoView)
        // Tapping the department expands it; the truck's row appears only after that.
        tree.tap("干线运输部")
        tree.tap("浙A35K21")
        return home
    }

    /** The tab's fragment, once its view is made. */
    private inline fun <reified T : Fragment> ManagerMainActivity.fragment(): T {
        // Waits for a fragment of type T that has a view, then takes the first one of that type.
        until { supportFragmentManager.fragments.any { it is T && it.view != null } }
        return supportFragmentManager.fragments.filterIsInstance<T>().first()
    }

    /** The audit page of a state tab (1 未申诉 … 5 已处理), once created. */
    private fun ManagerMainActivity.grade(section: Int) = fragment<EventFragment>().childFragmentManager.fragments
        .filterIsInstance<EventGradeFragment>().firstOrNull { it.arguments!!.getInt("section_number") == section }

    /**
     * Depth-first, parent before children: a group with children a and b yields the group, then a
     * and all of a's views, then b.
     */
    private fun View.all(): Sequence<View> =
        sequenceOf(this) + if (this is ViewGroup) (0 until childCount).asSequence().flatMap { getChildAt(it).all() } else emptySequence()

    /**
     * Compares the whole text exactly and returns the first match in traversal order.
     */
    private fun View.withText(text: String) = all().firstOrNull { it is TextView && it.text.toString() == text }

    /** Taps the row showing [text] once it is there (the nearest clickable view holding it). */
    private fun View.tap(text: String) {
        until { withText(text) != null }
        var v = withText(text)!!
        // Climbs from the matched text to the nearest parent with a click listener; one must
        // exist, since the cast of the view root's parent would fail.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The stored manager login from the "nova_manager" preferences, or an empty string when there
     * is none, which the tests read as logged out.
     */
    private fun login() = SharedPreferencesUtils("nova_manager").getString("login") ?: ""

    /**
     * Counts the toasts before the action and waits for a new one, so a toast repeating earlier
     * text is still seen.
     */
    private fun toast(action: () -> Unit): String {
        val shown = ShadowToast.shownToastCount()
        action()
        until { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast()
    }


    /**
     * Only markers count; the region outline and the track line are other overlay types.
     */
    private fun markers(map: BaiduMap) = map.overlays.filterIsInstance<Marker>()

    /** The home map once the fleet positions are in (whether before or after the map loaded). */
    private fun ManagerMainActivity.map() = fragment<HomeFragment>().mBaiduMap!!.also { map -> until { markers(map).isNotEmpty() } }

    /** The fleet map zoomed in (as the user would) until every vehicle has its own marker. */
    private fun fleetMap() = home().map().apply { setMapStatus(MapStatusUpdateFactory.zoomTo(13f)) }

    /**
     * Throws NoSuchElementException when no event in "fleetEvents" has the id.
     */
    private fun event(id: String) = db.getAsJsonArray("fleetEvents").map { it.asJsonObject }.first { it["id"].asString == id }

    @Test
    fun managerLoginSavesTheUserAliasesItAndOpensTheHome() {
        val driverLogin = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        driverLogin.findViewById<View>(R.id.tv_manager_login).performClick()
        // The driver login's manager link started the manager login; it is built from that intent.
        val screen = Robolectric.buildActivity(ManagerLoginActivity::class.java, started()).setup().get()
        screen.findViewById<EditText>(R.id.et_login_account).setText("admin")
        screen.findViewById<EditText>(R.id.et_login_pwd).setText("admin123")
        screen.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(ManagerMainActivity::class.java.name, started().component!!.className)
        // A successful login sets exactly one push alias, saves the token and finishes both login
        // screens.
        until { PushAgent.getInstance(app).aliases == setOf("leader:m1") }
        assertTrue(login().contains("manager-token-1"))
        assertTrue(screen.isFinishing && driverLogin.isFinishing)
    }

    @Test
    fun refusedManagerLoginsShowTheReasonAndSaveNothing() {
        // A manager of userType "person", so a right password is still refused for not being an
        // enterprise user.
        db.getAsJsonArray("managers").add(JsonParser.parseString("""{"uid":"m9","username":"wang","password":"pw9","userType":"person","token":"t9"}"""))
        val screen = Robolectric.buildActivity(ManagerLoginActivity::class.java).setup().get()
        fun refusal(name: String, password: String) = toast {
            screen.findViewById<EditText>(R.id.et_login_account).setText(name)
            screen.findViewById<EditText>(R.id.et_login_pwd).setText(password)
            screen.findViewById<View>(R.id.btn_login).performClick()
        }
        // Empty fields and a wrong password get the same message; an account that is not an
        // enterprise manager gets the second one. None of them saves a login, starts a screen or
        // sets an alias.
        assertEquals("用户名或密码错误", refusal("", ""))
        assertEquals("用户名或密码错误", refusal("admin", "admin"))
        assertEquals("只支持企业用户登录", refusal("13800000001", "123456"))
        assertEquals("只支持企业用户登录", refusal("wang", "pw9"))
        assertTrue(login().isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(PushAgent.getInstance(app).aliases.isEmpty())
    }

    @Test
    fun homeSwitchesTabsAndExpandsTheOrganisationTree() {
        val home = home()
        val tree = home.findViewById<View>(R.id.containerView)
        tree.tap("城配车队")
        until { tree.withText("浙A8F340") != null }
        // Only the tapped department is open: its trucks show, the other department stays listed
        // but collapsed.
        assertTrue(tree.withText("浙A2C571") != null && tree.withText("干线运输部") != null && tree.withText("浙A35K21") == null)
        val tabs = listOf(R.id.navigation_dashboard to VehicleVideoFragment::class.java, R.id.navigation_event_audit to EventFragment::class.java,
            R.id.navigation_event_notify to NotifyEventFragment::class.java, R.id.navigation_notifications to SettingsFragment::class.java,
            R.id.navigation_home to HomeFragment::class.java)
        // Each tab must leave exactly one visible fragment, of its own type; the loop ends back on
        // the map.
        for ((tab, shown) in tabs) {
            home.navView!!.selectedItemId = tab
            until { home.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass } == listOf(shown) }
        }
    }

    @Test
    fun homeWithoutALoginOrWithAnExpiredOneGoesToTheManagerLogin() {
        // With no stored login, the home starts the manager login and finishes at once.
        val none = openHome().get()
        assertEquals(ManagerLoginActivity::class.java.name, started().component!!.className)
        assertTrue(none.isFinishing)
        // Changing the token on the server makes the stored one stale; the home goes to login and
        // clears what was saved.
        db.getAsJsonArray("managers")[0].asJsonObject.addProperty("token", "renewed-elsewhere")
        val expired = home()
        assertEquals(ManagerLoginActivity::class.java.name, started().component!!.className)
        assertTrue(expired.isFinishing && login().isEmpty())
    }

    @Test
    fun searchedOrTappedVehicleMovesTheMapOrLoadsItsCameras() {
        val home = home()
        val map = home.map()
        val tree = home.findViewById<View>(R.id.containerView)
        tree.tap("城配车队")
        tree.tap("浙A2C571")
        // Picking a vehicle in the tree leaves just its marker and centres the map on it.
        until { markers(map).size == 1 && map.mapStatus.target.latitude == 30.2512 }
        val results = home.findViewById<View>(R.id.mRecyclerView)
        home.findViewById<EditText>(R.id.et_filter).setText("35K")
        home.findViewById<View>(R.id.btn_search).performClick()
        results.tap("浙A35K21")
        until { map.mapStatus.target.latitude == 30.2818 && markers(map).single().position.longitude == 120.1435 }
        // Picking a search result moves the map to that vehicle and hides the result list.
        assertEquals(View.GONE, results.visibility)

        home.navView!!.selectedItemId = R.id.navigation_dashboard
        home.findViewById<EditText>(R.id.et_filter).setText("2C5")
        home.findViewById<View>(R.id.btn_search).performClick()
        results.tap("浙A2C571")
        val video = home.fragment<VehicleVideoFragment>().requireView()
        // On the video tab the same search loads the vehicle's cameras, three for this truck.
        until { video.findViewById<RadioGroup>(R.id.bottom_channel_group).childCount == 3 }
        assertEquals("浙A2C571", video.text(R.id.tv_title))
    }

    @Test
    fun rebuiltMapAndVideoViewsKeepFollowingTheTree() {
        val home = home()
        home.map()
        home.navView!!.selectedItemId = R.id.navigation_dashboard
        val video = home.fragment<VehicleVideoFragment>()
        home.navView!!.selectedItemId = R.id.navigation_home
        // Detaching and attaching a fragment destroys and rebuilds its view.
        for (tab in listOf(home.fragment<HomeFragment>(), video)) { // their views torn down and made again, as a back stack does
            home.supportFragmentManager.beginTransaction().detach(tab).commitNow()
            home.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        }
        // The map is read again after the rebuild; the tree must drive the new map, not the
        // destroyed one.
        val map = home.fragment<HomeFragment>().mBaiduMap!!
        val tree = home.findViewById<View>(R.id.containerView)
        tree.tap("城配车队")
        tree.tap("浙A2C571")
        until { markers(map).size == 1 && map.mapStatus.target.latitude == 30.2512 }
    }

    @Test
    fun searchRefusesShortTextAndSaysWhenNothingMatches() {
        val home = home()
        fun search(text: String) = toast {
            home.findViewById<EditText>(R.id.et_filter).setText(text)
            home.findViewById<View>(R.id.btn_search).performClick()
        }
        // Blank text and single characters are refused before any search is made; a plate with no
        // match gets its own toast.
        assertEquals("请输入搜索内容", search(" "))
        assertEquals("请输入搜索内容", search("浙"))
        assertEquals("未检索到车辆信息", search("沪B12"))
    }

    @Test
    fun mapShowsTheRegionOutlineThenTheCompanyVehiclesAsClusteredMarkers() {
        // Holding the server's lock keeps it from answering the fleet positions, so the region
        // outline can be checked before the markers replace it.
        val home = synchronized(Backend.server) { // the server waits: the fleet's positions would clear the outline
            val home = home()
            val region = home.fragment<HomeFragment>().mBaiduMap!!
            until { region.overlays.any { it is Polyline } }
            val outline = region.overlays.filterIsInstance<Polyline>().single().points.map { it.latitude to it.longitude }
            // The outline is closed: more than three points, with the first equal to the last.
            assertTrue(outline.size > 3 && outline.first() == outline.last())
            assertTrue(region.mapStatus.target.let { it.latitude in 29.19..30.57 && it.longitude in 118.35..120.72 }) // fitted to 杭州市
            home
        }
        val map = home.map().apply { setMapStatus(MapStatusUpdateFactory.zoomTo(13f)) }
        val fleet = db.getAsJsonArray("fleet").map { it.asJsonObject.let { v -> v["latitude"].asDouble to v["longitude"].asDouble } }
        // At zoom 13 each vehicle has its own marker, at exactly its stored position.
        assertEquals(fleet.toSet(), markers(map).map { it.position.latitude to it.position.longitude }.toSet())
        map.setMapStatus(MapStatusUpdateFactory.zoomTo(9f)) // zoomed out, they share one marker
        map.performMarkerClick(markers(map).single()) // tapping it zooms in a step and splits it
        // Tapping the cluster zooms in one step, from 9 to 10.
        assertEquals(10f, map.mapStatus.zoom)
        assertTrue(markers(map).size > 1)
    }

    @Test
    fun markerTapShowsTheVehicleStatus() {
        val map = fleetMap()
        fun popup(latitude: Double): View {
            // The popup before the tap is kept, so the wait ends only on the new one.
            val before = shadowOf(app).latestPopupWindow
            map.performMarkerClick(markers(map).first { it.position.latitude == latitude })
            until { shadowOf(app).latestPopupWindow.let { it != null && it !== before } }
            return shadowOf(app).latestPopupWindow.contentView
        }
        val v1 = popup(30.2818)
        val ids = listOf(R.id.tv_vehicle_number, R.id.tv_vehicle_sim, R.id.tv_vehicle_id, R.id.tv_vehicle_speed, R.id.tv_vehicle_company, R.id.tv_vehicle_state)
        assertEquals(listOf("车牌号：浙A35K21", "sim：14401230001", "ID：HY-T8-0001", "速度：46.5km/h", "所属企业：华运物流", "车辆状态：行驶中..."), ids.map { v1.text(it) })
        // The address is filled in later than the other fields, so it is waited for.
        until { v1.text(R.id.tv_vehicle_address).startsWith("当前位置:浙江省杭州市西湖区文三路") }
        assertEquals("车辆状态：已停止", popup(30.2955).text(R.id.tv_vehicle_state))
        assertEquals("车辆状态：已离线", popup(30.3392).text(R.id.tv_vehicle_state))
        v1.findViewById<View>(R.id.btn_leave).performClick()
        // The track button starts the track screen for the vehicle shown.
        assertEquals("v1", started().getStringExtra("vehicle_id"))
    }

    @Test
    fun trackDrawsTodaysRouteWithStartEndAndCar() {
        managerSession()
        fun track(vehicle: String) = Robolectric.buildActivity(TrackActivity::class.java,
            Intent(app, TrackActivity::class.java).putExtra("vehicle_id", vehicle)).setup().get()
        val map = track("v1").findViewById<MapView>(R.id.map).map
        // The track screen draws four overlays: the route line, then markers for the car, the
        // start and the end.
        until { map.overlays.size == 4 }
        val route = (map.overlays[0] as Polyline).points.map { it.latitude to it.longitude }
        val (car, start, end) = map.overlays.drop(1).map { (it as Marker).position.let { p -> p.latitude to p.longitude } }
        // The car marker sits at the route's first point, the same as the start marker.
        assertEquals(listOf(route.first(), route.first(), route.last()), listOf(car, start, end))
        assertEquals(30.2818 to 120.1435, end)
        // A vehicle with no track today gets a toast instead.
        assertEquals("未获取到轨迹信息", toast { track("v4") })
        // Removes the latitude of the last point of today's track.
        val noLatitude = { req: StubServer.Req, own: StubServer.Handler ->
            (own.handle(req) as JsonObject).apply { this["data"].asJsonObject["tracks"].asJsonArray.last().asJsonObject.remove("latitude") } }
        val gap = answering("/platform/anomaly2/anomaly/track/today", answer = noLatitude) { track("v1").findViewById<MapView>(R.id.map).map }
        until { gap.overlays.size == 4 } // drawn without the point that has no latitude
        // The point without a latitude is left out of the line, and the four overlays are still
        // drawn.
        assertEquals(route.dropLast(1), (gap.overlays[0] as Polyline).points.map { it.latitude to it.longitude })
    }

    @Test
    fun fullScreenTickedBeforeAVehicleIsPickedPlaysNothing() {
        val home = home()
        home.navView!!.selectedItemId = R.id.navigation_dashboard
        val video = home.fragment<VehicleVideoFragment>().requireView()
        video.findViewById<View>(R.id.full_screen).performClick()
        // With no vehicle picked, ticking full screen adds no channel boxes.
        assertEquals(0, video.findViewById<RadioGroup>(R.id.bottom_channel_group).childCount)
    }

    @Test
    fun liveVideoPlaysTheChosenChannelsInEachLayout() {
        val home = videoOfTheTruck()
        val fragment = home.fragment<VehicleVideoFragment>()
        val video = fragment.requireView()
        val pager = video.findViewById<ViewPager>(R.id.viewpager)
        val boxes = video.findViewById<RadioGroup>(R.id.bottom_channel_group)
        fun players() = pager.all().filterIsInstance<MultiSampleVideo>().map { it.url }.toList()
        fun box(i: Int) = boxes.getChildAt(i) as CheckBox
        // At first only channel 1 plays, in the first of four slots.
        until { boxes.childCount == 4 && players() == listOf(live + 1, null, null, null) }
        assertEquals(listOf("前视", "驾驶员", "车厢", "后视"), (0..3).map { box(it).text.toString() })
        box(3).performClick()
        // Ticking the fourth box plays channel 4 in the fourth slot, leaving the other slots
        // empty.
        until { players() == listOf(live + 1, null, null, live + 4) }
        video.findViewById<View>(R.id.one).performClick() // one camera a page
        // The one-a-page layout has one page per channel, four here.
        assertEquals(4, pager.adapter!!.count)
        pager.currentItem = 3
        until { live + 4 in players() }
        video.findViewById<View>(R.id.nine).performClick() // all on one page
        // The all-on-one-page layout keeps the same channels in the same slots.
        until { pager.adapter!!.count == 1 && players() == listOf(live + 1, null, null, live + 4) }
        video.findViewById<View>(R.id.four).performClick()
        video.findViewById<View>(R.id.full_screen).performClick() // select all
        until { players() == (1..4).map { live + it } && (0..3).all { box(it).isChecked } }
        video.findViewById<View>(R.id.close).performClick()
        // Close unticks every box and empties the fragment's list of playing videos.
        assertTrue((0..3).none { box(it).isChecked } && fragment.playVideoData.isEmpty())
    }

    @Test
    fun fourWayLayoutPlaysAChannelTickedOnItsSecondPage() {
        val cameras = db.getAsJsonArray("fleet")[0].asJsonObject.getAsJsonArray("cameras")
        // Two more cameras give the truck six channels, so the four-way layout gets a second page.
        for (n in 5..6) cameras.add(JsonParser.parseString("""{"camera":"$n","camerName":"侧视$n","camerNumber":"CH$n"}"""))
        val home = videoOfTheTruck()
        val video = home.fragment<VehicleVideoFragment>().requireView()
        val pager = video.findViewById<ViewPager>(R.id.viewpager)
        val boxes = video.findViewById<RadioGroup>(R.id.bottom_channel_group)
        fun players() = pager.all().filterIsInstance<MultiSampleVideo>().map { it.url }.toList()
        until { boxes.childCount == 6 && players() == listOf(live + 1, null, null, null, null, null) }
        pager.currentItem = 1
        boxes.getChildAt(5).performClick()
        // The channel ticked on the second page plays in the sixth slot.
        until { players() == listOf(live + 1, null, null, null, null, live + 6) }
    }

    @Test
    fun auditTabsListEventsAndAppealOrHandleMovesThem() {
        val home = home()
        home.navView!!.selectedItemId = R.id.navigation_event_audit
        fun page(section: Int) = home.grade(section)?.view?.findViewById<View>(R.id.rv_event)
        until { page(1)?.withText("疲劳驾驶报警") != null }
        // The first state page lists some event types and leaves out others.
        assertTrue(page(1)!!.withText("超速报警") != null && page(1)!!.withText("抽烟报警") == null)
        page(1)!!.tap("前向碰撞预警")
        var audit = Robolectric.buildActivity(EventAuditActivity::class.java, started()).setup().get()
        // The audit page loads the shared event page for the event's id and duration.
        assertEquals(Backend.server.base + "/platform/share/event/?eventId=e1&duration=6",
            shadowOf(audit.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        audit.findViewById<View>(R.id.btn_appeal).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        // An appeal without a description is refused with a toast.
        assertEquals("请输入申诉描述", toast { dialog.findViewById<View>(R.id.btn_no).performClick() })
        dialog.findViewById<View>(R.id.iv_appeal).performClick() // picks a photo from the gallery
        val photo = File(app.cacheDir, "appeal.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The gallery is answered with a three-byte file; the server then holds exactly one
        // upload, of that size.
        shadowOf(audit).receiveResult(shadowOf(audit).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        dialog.findViewById<EditText>(R.id.tv_reason).setText("驾驶员已确认为误报")
        assertEquals("发送成功", toast { dialog.findViewById<View>(R.id.btn_no).performClick() })
        assertTrue(audit.isFinishing)
        // The appeal changes the event's state and keeps its comment.
        assertEquals(listOf("01", "驾驶员已确认为误报"), listOf("state", "appealComment").map { event("e1")[it].asString })
        assertEquals(3, Backend.server.files.values.single().size)
        // The appealed event moves from the first page to the second.
        until { page(2)?.withText("前向碰撞预警") != null && page(1)!!.withText("前向碰撞预警") == null } // now under 已申诉

        val types = home.grade(1)!!.requireView().findViewById<Spinner>(R.id.sp_event_type)
        // The type list has eight entries once loaded.
        until { types.adapter?.count == 8 }
        types.setSelection(4) // 疲劳驾驶报警
        // Picking an entry sets the page's event code; the search then lists only that type.
        until { home.grade(1)!!.selectedEventCode == "20001" }
        home.grade(1)!!.requireView().findViewById<View>(R.id.btn_search).performClick()
        until { page(1)!!.withText("超速报警") == null }
        page(1)!!.tap("疲劳驾驶报警")
        audit = Robolectric.buildActivity(EventAuditActivity::class.java, started()).setup().get()
        audit.findViewById<View>(R.id.btn_notification).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // Handling with the second choice is stored as handleType "2", along with the new state
        // and the comment.
        dialog.findViewById<View>(R.id.rb_b).performClick()
        dialog.findViewById<EditText>(R.id.tv_reason).setText("已电话提醒驾驶员")
        assertEquals("提交成功", toast { dialog.findViewById<View>(R.id.btn_no).performClick() })
        assertEquals(listOf("10", "2", "已电话提醒驾驶员"), listOf("state", "handleType", "handleComment").map { event("e2")[it].asString })
        // The fifth page sits at pager index 4.
        home.findViewById<ViewPager>(R.id.vp_event).currentItem = 4 // 已处理
        until { page(5)?.withText("疲劳驾驶报警") != null }
    }

    @Test
    fun leavingTheHomeBeforeTheAuditListAnswersIsQuiet() {
        managerSession()
        val screen = openHome()
        val home = screen.get().apply { map() }
        home.navView!!.selectedItemId = R.id.navigation_event_audit
        // Both the list adapter and the type spinner must exist before the page is used.
        until { home.grade(1)?.view?.run { findViewById<RecyclerView>(R.id.rv_event).adapter != null && findViewById<Spinner>(R.id.sp_event_type).adapter != null } == true }
        val grade = home.grade(1)!!.requireView()
        val list = grade.findViewById<MultiStateView>(R.id.ms_view_event)
        fun search(plate: String) {
            grade.findViewById<EditText>(R.id.et_filter).setText(plate)
            grade.findViewById<View>(R.id.btn_search).performClick()
        }
        search("沪B")
        // A plate with no events leaves the list EMPTY.
        until { list.viewState == MultiStateView.ViewState.EMPTY }
        synchronized(Backend.server) { // the user searches again and leaves before the list answers
            search("35K")
            screen.pause().stop().destroy()
        }
        // The answer that arrives after the home was destroyed still brings the list to CONTENT.
        until { list.viewState == MultiStateView.ViewState.CONTENT }
    }

    @Test
    fun handlingAnEventChangedMeanwhileShowsTheServerReason() {
        managerSession()
        // The event was already handled on the server, so this screen's view of it is stale.
        event("e2").addProperty("state", "10") // handled elsewhere after the list was loaded
        val audit = Robolectric.buildActivity(EventAuditActivity::class.java, Intent(app, EventAuditActivity::class.java)
            .putExtra("id", "e2").putExtra("eventHandleId", "h2").putExtra("state", 1).putExtra("time", "").putExtra("duration", "15")).setup().get()
        audit.findViewById<View>(R.id.btn_notification).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.tv_reason).setText("已处理")
        assertEquals("事件状态已变更", toast { dialog.findViewById<View>(R.id.btn_no).performClick() })
        // After the server's refusal the screen stays open and the dialog is dismissed.
        assertFalse(audit.isFinishing || ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun handlingOrAppealTheServerCannotTakeShowsTheErrorAndKeepsTheEventOpen() {
        managerSession()
        val audit = Robolectric.buildActivity(EventAuditActivity::class.java, Intent(app, EventAuditActivity::class.java)
            .putExtra("id", "e2").putExtra("eventHandleId", "h2").putExtra("state", 1).putExtra("time", "").putExtra("duration", "15")).setup().get()
        fun submit(button: Int) = toast {
            audit.findViewById<View>(button).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.tv_reason).setText("已电话提醒驾驶员")
            dialog.findViewById<View>(R.id.btn_no).performClick()
        }.also { assertFalse(audit.isFinishing || ShadowDialog.getLatestDialog().isShowing) } // the loading dialog is gone
        val manager = db.getAsJsonArray("managers")[0].asJsonObject
        manager.remove("uid") // the server fails (HTTP 500) on this manager's calls
        assertEquals("服务出错啦", submit(R.id.btn_notification))
        assertEquals("服务出错啦", submit(R.id.btn_appeal))
        manager.addProperty("uid", "m1")
        val platform = Constant.managerServerPath
        // An address where nothing listens, so the call fails without reaching the server.
        Constant.managerServerPath = "http://127.0.0.1:1/platform" // nothing listens there
        try {
            assertEquals("服务出错啦", submit(R.id.btn_notification))
        } finally {
            Constant.managerServerPath = platform
        }
        // After all three failures, the event's state is unchanged.
        assertEquals("00", event("e2")["state"].asString)
    }

    @Test
    fun manualEventSendsAVoicePromptToTheVehicle() {
        val home = home()
        home.navView!!.selectedItemId = R.id.navigation_event_notify
        home.fragment<NotifyEventFragment>().requireView().tap("疲劳驾驶报警")
        val screen = Robolectric.buildActivity(NotifyEventInfoActivity::class.java, started()).setup().get()
        assertEquals(Backend.server.base + "/platform/share/event/?eventId=me1", shadowOf(screen.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        screen.findViewById<View>(R.id.btn_notification).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Sending with no text is refused with a toast.
        assertEquals("请输入TTS语音内容", toast { dialog.findViewById<View>(R.id.btn_no).performClick() })
        dialog.findViewById<EditText>(R.id.tv_reason).setText("请在前方服务区停车休息")
        assertEquals("发送成功", toast { dialog.findViewById<View>(R.id.btn_no).performClick() })
        // The server stored one voice prompt, carrying the event's id and code, the vehicle, the
        // company, mode "0" and the text.
        val prompt = db.getAsJsonArray("ttsPrompts").single() as JsonObject
        assertEquals(listOf("me1", "20001", "v1", "c1", "0", "请在前方服务区停车休息"),
            listOf("eventLogId", "eventCode", "vehicleId", "companyId", "mode", "ttsContext").map { prompt[it].asString })
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pushesRaiseTheTabBadgesAndTheLauncherBadge() {
        managerSession()
        app.onCreate() // a start with a stored manager login installs the push handlers
        val push = PushAgent.getInstance(app)
        // Delivered before the home exists, yet counted when it opens.
        push.deliver(UMessage("人工干预事件", "浙A35K21 疲劳驾驶"), false) // before the home is open
        val home = openHome().get()
        val notify = home.notifyText!!
        val audit = home.auditText!!
        assertEquals("1" to View.VISIBLE, notify.text.toString() to notify.visibility)
        assertEquals(View.GONE, audit.visibility)
        push.deliver(UMessage("超速报警", "浙A2C571 超速"), false)
        push.deliver(UMessage("人工干预事件", "浙A2C571 接打电话"), false)
        assertEquals(listOf("2", "1"), listOf(notify.text.toString(), audit.text.toString()))
        assertEquals(View.VISIBLE, audit.visibility)
        // Three pushes so far: two manual events and one alarm, shown as 2 and 1 on the tab
        // badges.
        assertEquals(3, BadgeUtils.count)
        home.navView!!.selectedItemId = R.id.navigation_event_notify // seen
        push.deliver(UMessage("人工干预事件", "浙A35K21 疲劳驾驶"), false)
        assertEquals(View.GONE, notify.visibility)
        // Once its tab is open, a manual event adds nothing to the count.
        assertEquals(0, App.mEventNotifyCount)
        // A tapped alarm switches to the audit tab and clears that tab's badge.
        push.deliver(UMessage("超速报警", "浙A2C571 超速"), true) // tapped: the audit tab opens
        assertEquals(R.id.navigation_event_audit, home.navView!!.selectedItemId)
        assertEquals(View.GONE, audit.visibility)
    }

    @Test
    fun notificationSwitchOpensTheSystemSettingsOnlyWhenTheUserTurnsItOff() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        managerSession()
        val screen = openHome()
        // Clears the permission request the home makes when notifications are off.
        shadowOf(app).clearNextStartedActivities() // the permission request
        screen.get().navView!!.selectedItemId = R.id.navigation_notifications
        val switch = screen.get().fragment<SettingsFragment>().requireView().findViewById<Switch>(R.id.switch_notify)
        switch.performClick() // on: asks to open the settings, and the user declines
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Declining leaves the switch following the system setting on resume, with nothing
        // started.
        screen.pause().resume()
        assertFalse(switch.isChecked)
        assertNull(shadowOf(app).nextStartedActivity)
        notifications.setNotificationsEnabled(true) // allowed meanwhile
        // With notifications allowed, the switch shows them on after a resume.
        screen.pause().resume()
        assertTrue(switch.isChecked)
        switch.performClick() // off: only the system settings can take it back
        // Turning the switch off opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun settingsShowTheUserAndLogoutRemovesTheAliasFirst() {
        val home = home()
        home.navView!!.selectedItemId = R.id.navigation_notifications
        val settings = home.fragment<SettingsFragment>().requireView()
        // Settings show the user name, the region, the role and the version.
        assertEquals(listOf("admin", "杭州市", "企业管理员", "v1.0.0"), listOf(R.id.tv_name, R.id.tv_company, R.id.tv_ype, R.id.tv_version).map { settings.text(it) })
        // no alias set in this process: removing it fails and the login stays
        assertEquals("退出失败，请重试", toast { settings.findViewById<View>(R.id.btn_exit).performClick() })
        assertFalse(login().isEmpty() || home.isFinishing)
        app.onCreate() // after a restart the stored login has its alias
        settings.findViewById<View>(R.id.btn_exit).performClick()
        assertEquals(ManagerLoginActivity::class.java.name, started().component!!.className)
        // Logout goes to the manager login, clears the stored login, finishes the home and removes
        // every push alias.
        assertTrue(login().isEmpty() && home.isFinishing && PushAgent.getInstance(app).aliases.isEmpty())
    }
}
