/*
 * Shows a manager's settings screen: the app version, the signed-in user's name and region parsed
 * from a login JSON stored in the "nova_manager" preferences, links to the about and protocol
 * pages, a notification switch and a logout button. The switch mirrors the system notification
 * permission. It is set when the view is built and again on each resume, and its listener sends
 * the user to system settings either to enable notifications (through the checkNotify dialog) or
 * to disable them. Logout first removes the push alias bound to the stored uid. Only when the push
 * service reports success does it clear the preferences and move to the manager login screen.
 */
package com.gallaria.logistics.activitves.manager.fragment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.AboutUsActivity
import com.gallaria.logistics.activitves.ManagerLoginActivity
import com.gallaria.logistics.activitves.ProtocolActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.util.AppUtils
import com.gallaria.logistics.util.NotificationUtils
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.Utils
import com.umeng.message.PushAgent
import com.umeng.message.UTrack

class SettingsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes the container only for layout parameters; the fragment machinery attaches the
        // view, so attachToRoot must stay false.
        return inflater.inflate(R.layout.fragment_set, container, false)
    }

    override fun onResume() {
        super.onResume()
        val send: Switch = requireView().findViewById(R.id.switch_notify)
        // Re-read on every resume because the user may have changed notification permission in
        // system settings while away; the listener is already attached, so a change here fires it,
        // and finds nothing to do since the switch then matches the permission.
        send.isChecked=NotificationUtils.checkNotifySetting(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val version: TextView = requireView().findViewById(R.id.tv_version)
        version.setText("v" + AppUtils.getAppVersionName(requireActivity()))

        // Requires a login JSON under "login" in "nova_manager" with a non-null data field,
        // because name and region below are read from it without a fallback.
        val login = Gson().fromJson(
            SharedPreferencesUtils("nova_manager").getString("login"),
            Login::class.java
        )
        val person = login.data
        val nameText: TextView = requireView().findViewById(R.id.tv_name)
        nameText.setText(person!!.username)
        val company: TextView = requireView().findViewById(R.id.tv_company)
        company.setText(person!!.regionName)
        val tv_type: TextView = requireView().findViewById(R.id.tv_ype)
        // The role label is a fixed string, not taken from the login record.
        tv_type.setText("企业管理员")
        // The click only delegates to exit(), which does nothing visible until the push service
        // answers.
        val exit: Button = requireView().findViewById(R.id.btn_exit)
        exit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                exit()
            }

        })

        val about: LinearLayout = requireView().findViewById(R.id.about)
        about.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(
                    Intent(
                        requireContext(),
                        AboutUsActivity::class.java
                    )
                )
            }

        })

        val tv_user_protocol: TextView = requireView().findViewById(R.id.tv_user_protocol)
        tv_user_protocol.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both protocol links resolve to pages under the configured server path and differ
                // only by file name.
                protocol(Constant.getServerPath() + "treaty.html")
            }

        })


        val tv_privacy_protocol: TextView = requireView().findViewById(R.id.tv_privacy_protocol)
        tv_privacy_protocol.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                protocol(Constant.getServerPath() + "privacy.html")
            }

        })

        // The checked state is assigned before the listener is attached further down, so this
        // first sync does not fire it.
        val send: Switch = requireView().findViewById(R.id.switch_notify)
        send.isChecked=NotificationUtils.checkNotifySetting(requireContext())
        val send1: Switch = requireView().findViewById(R.id.switch_notify)
        send1.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Turning the switch on only prompts when notifications are actually disabled.
                // Turning it off cannot revoke permission in code, so the user is sent to system
                // settings instead, when notifications are actually enabled.
                if (isChecked) {
                    // checkNotify checks the permission again itself, so this outer test only
                    // avoids a redundant call.
                    if (!NotificationUtils.checkNotifySetting(requireContext()))
                        checkNotify()
                } else if (NotificationUtils.checkNotifySetting(requireContext())) {

                    // Android offers no way to revoke notification permission from code, so the
                    // user is sent to a settings page chosen by API level. For example, API 26
                    // opens the app details page from a package URI. API 23 opens the notification
                    // settings with app_package/app_uid extras. API 20 matches none of the first
                    // three tests and falls to the GINGERBREAD branch, which also opens app
                    // details.
                    val mIntent = Intent();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // android 8.0引导
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                        mIntent.data = Uri.fromParts("package", activity!!.packageName, null);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // android 5.0-7.0
                        mIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS;
                        mIntent.putExtra("app_package", activity!!.packageName);
                        mIntent.putExtra("app_uid", activity!!.applicationInfo.uid);
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        // android 4.4
                        mIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                        // On 4.4 the details page is reached through a "package:" URI built by
                        // string concatenation, not Uri.fromParts.
                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        mIntent.data = Uri.parse("package:" + activity!!.packageName);
                    } else {
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            mIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                            mIntent.data = Uri.fromParts("package", activity!!.packageName, null);
                        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                            mIntent.action = Intent.ACTION_VIEW;
                            mIntent.setClassName(
                                "com.android.settings",
                                "com.android.setting.InstalledAppDetails"
                            );
                            mIntent.putExtra(
                                "com.android.settings.ApplicationPkgName",
                                activity!!.packageName
                            );
                        }
                    }

                    // The switch stays off even if the user backs out without changing anything.
                    // onResume then re-reads the permission and flips it back on while
                    // notifications remain enabled.
                    startActivity(mIntent);

                }
            }

        })
    }

    /**
     * Hands the full page address to ProtocolActivity in the "url" extra, e.g. the server path
     * plus "privacy.html".
     */
    private fun protocol(url: String) {
        startActivity(Intent(requireContext(), ProtocolActivity::class.java).putExtra("url", url))
    }

    /**
     * 退出登录
     */
    fun exit() {
        // userid stays empty when no login record is stored. The later guard then skips the alias
        // removal, so exit() does nothing at all.
        var userid = "";
        // The push agent is obtained from the application context, not the fragment, so it
        // outlives this screen.
        var pushAgent = PushAgent.getInstance(Utils.getContext());
        if (!StringUtils.empty(
                SharedPreferencesUtils("nova_manager").getString("login")
            )
        ) {
            var person = Gson().fromJson(
                SharedPreferencesUtils("nova_manager").getString("login"),
                Login::class.java
            )!!.data;

            // The uid is turned into a string because the alias API takes a string; the same value
            // is logged in the callback.
            userid = person!!.uid.toString();
        }

        if (!StringUtils.empty(userid)) {
            //退出移除别名
            pushAgent.deleteAlias(userid, "leader", object : UTrack.ICallBack {
                // Preferences are cleared only after the alias is confirmed removed. On failure
                // the stored login is kept, so tapping logout again repeats the whole sequence
                // with the same uid.
                override fun onMessage(isSuccess: Boolean, message: String) {
                    Log.i("TAG", "um_push_exit：-------->  " + message + userid)
                    if (isSuccess) {
                        //移除成功
                        SharedPreferencesUtils("nova_manager").clear()
                        startActivity(
                            Intent(
                                requireActivity(),
                                ManagerLoginActivity::class.java
                            )
                        )
                        // Finishing the host activity removes the settings screen from the back
                        // stack after the login screen is launched.
                        requireActivity().finish()

                    } else {
                        // The failure toast is posted to the UI thread instead of being shown
                        // directly from the callback.
                        requireActivity().runOnUiThread {
                            Toast.makeText(
                                requireActivity().applicationContext,
                                "退出失败，请重试",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

            })
        }

    }

    /**
     * Shows the dialog only while notifications are disabled. Cancelling just closes it, and the
     * switch keeps the state the user gave it until the next resume.
     */
    private fun checkNotify() {
        if (!NotificationUtils.checkNotifySetting(requireContext())) {
            AlertDialog.Builder(requireContext()).setTitle("通知权限")
                .setMessage("尚未开启通知权限，点击去开启")
                .setPositiveButton("确认", DialogInterface.OnClickListener { di, i ->
                    try {
                        var intent = Intent();
                        // The platform package extra and the older app_package/app_uid extras are
                        // all set on one intent, so a single intent serves both kinds of settings
                        // screens.
                        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        intent.putExtra(
                            Settings.EXTRA_APP_PACKAGE,
                            requireContext().packageName
                        );
                        intent.putExtra(
                            "android.intent.extra.CHANNEL_ID",
                            requireContext().applicationInfo.uid
                        );

                        intent.putExtra("app_package", requireContext().packageName);
                        intent.putExtra("app_uid", requireContext().applicationInfo.uid);

                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()

                        var intent = Intent();

                        //下面这种方案是直接跳转到当前应用的设置界面。
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                        // Uri.fromParts builds a "package" URI from the scheme and the package
                        // name, which the app details action expects as its data.
                        val uri: Uri = Uri.fromParts("package", requireContext().packageName, null);
                        intent.data = uri;
                        startActivity(intent);
                    }


                })
                .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, i ->

                })
                .show()
        }
    }

}
