/*
 * Shows one study plan, passed in as a parcelable "study" extra, with its title, studied versus
 * planned time, a progress ring, start and end dates and exam settings. onCreate reads the plan,
 * registers with EventBus and then fills the views. ExamEvent posts update the stored score and
 * the pass and button labels, while UpdateEvent posts refresh only the displayed study time and
 * ring. The start button opens the exam paper or the course screen depending on time studied and
 * score.
 */
package com.gallaria.logistics.activitves

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.entity.Study
import com.gallaria.logistics.event.ExamEvent
import com.gallaria.logistics.event.UpdateEvent
import com.gallaria.logistics.util.TimeUtils
import com.gallaria.logistics.util.VideoUtils
import com.gallaria.logistics.widget.CirclePercentBar

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @describe 学习计划
 */
class StartStudyActivity : BaseActivity() {
    /**
     * The plan being shown; onExamEvent overwrites its points. Its fields are read with !!
     * throughout, so the "study" extra must be present with non-null studyDuration, planDuration,
     * startTime, endTime and isExam, or the first access throws NullPointerException.
     */
    var studyPlay: Study.Result? = null
    var TAG = "StartStudyActivity"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_study)
        showTitle("学习计划")
        initData()
        // Registering delivers any sticky ExamEvent at once, so studyPlay must be read first.
        EventBus.getDefault().register(this)
        initView()
    }

    private fun initView() {
        val tvStuTime = findViewById<TextView>(R.id.tv_study_use_time)
        tvStuTime.text = VideoUtils.secondToTime(studyPlay!!.studyDuration!!)

        val tvPlanTime = findViewById<TextView>(R.id.tv_plan_time)
        tvPlanTime.text = VideoUtils.secondToTime(studyPlay!!.planDuration!!)

        val tvTitle = findViewById<TextView>(R.id.tv_plan_title)
        tvTitle.text = studyPlay?.name

        // The ring is capped at 100 once studied time exceeds the plan; otherwise it shows the
        // studied fraction, e.g. 1800 of 3600 gives 100 * 0.5 = 50.
        if (studyPlay!!.studyDuration!! > studyPlay!!.planDuration!!) {
            val circlePercentBar = findViewById<CirclePercentBar>(R.id.circle_bar)
            circlePercentBar.setPercentData(100f, "%", DecelerateInterpolator())
        } else {
            val circlePercentBar = findViewById<CirclePercentBar>(R.id.circle_bar)
            // toFloat before dividing avoids integer division, which would give 0 for any studied
            // time below the plan.
            circlePercentBar.setPercentData(
                100 * (studyPlay!!.studyDuration!!.toFloat() / studyPlay!!.planDuration!!),
                "%",
                DecelerateInterpolator()
            )
        }

        val tvStar = findViewById<TextView>(R.id.tv_start_time)
        // startTime and endTime go through toLong and are read by Date as epoch milliseconds, then
        // shown as year-month-day.
        tvStar.text = TimeUtils.date2String(Date(studyPlay!!.startTime!!.toLong()), "yyyy-MM-dd")

        val tvEnd = findViewById<TextView>(R.id.tv_end_time)
        tvEnd.text = TimeUtils.date2String(Date(studyPlay!!.endTime!!.toLong()), "yyyy-MM-dd")

        // Branches are tried in order and only the first match runs. Zero studied time labels the
        // button start studying, and partial time labels it continue studying. The exam branch
        // applies only once studied time reaches the plan: continue studying with a red pass
        // message when points reach passPoints, else start exam. With the plan reached and no
        // exam, no branch matches and the button keeps its layout text.
        when {
            studyPlay!!.studyDuration!! == 0 -> {
                val btnStart = findViewById<Button>(R.id.btn_study_start)
                btnStart.text = "开始学习"
            }
            studyPlay!!.studyDuration!! > 0 && studyPlay!!.studyDuration!! < studyPlay!!.planDuration!! -> {
                val btnStart = findViewById<Button>(R.id.btn_study_start)
                btnStart.text = "继续学习"
            }
            studyPlay!!.isExam!! -> {
                if (studyPlay!!.points >= studyPlay!!.passPoints) {
                    val tvPass = findViewById<TextView>(R.id.tv_pass)
                    tvPass.text = "得分${studyPlay!!.points},考试通过啦！"
                    findViewById<TextView>(R.id.tv_pass).setTextColor(Color.RED)
                    val btnStart = findViewById<Button>(R.id.btn_study_start)
                    btnStart.text = "继续学习"
                } else {
                    val btnStart = findViewById<Button>(R.id.btn_study_start)
                    btnStart.text = "开始考试"
                }
            }
        }

        // Pass score and quiz time are filled only for plans with an exam; otherwise those views
        // keep their layout content.
        if (studyPlay!!.isExam!!) {
            val tvExam = findViewById<TextView>(R.id.tv_exam)
            tvExam.text = "是"
            val tvScore = findViewById<TextView>(R.id.tv_socre)
            tvScore.text = "${studyPlay?.passPoints}分"
            val tvET = findViewById<TextView>(R.id.tv_exam_time)
            tvET.text = "${studyPlay?.quizTime}分钟"
        } else {
            val tvExam = findViewById<TextView>(R.id.tv_exam)
            tvExam.text = "否"
        }

        val button = findViewById<Button>(R.id.btn_study_start)
        // studyPlay is read at click time, so a score delivered later by onExamEvent counts. E.g.
        // studyDuration 3600, planDuration 3600, points 40 and passPoints 60 opens /train/paper,
        // while points 60 opens /train/course. Both routes pass the plan id as PLAN_ID.
        button.setOnClickListener {
            // Plan time completed but exam not yet passed: go to the exam paper
            if (studyPlay!!.studyDuration!! >= studyPlay!!.planDuration!! && studyPlay!!.points < studyPlay!!.passPoints) {
                ARouter.getInstance().build("/train/paper").withString("PLAN_ID", studyPlay?.id)
                    .navigation()
            } else {
                ARouter.getInstance().build("/train/course").withString("PLAN_ID", studyPlay?.id)
                    .navigation()
            }
        }

    }

    private fun initData() {
        studyPlay = intent.getParcelableExtra<Study.Result>("study")
    }

    /**
     * Because it is sticky, the last posted ExamEvent arrives during register in onCreate, and
     * later ones arrive while the screen lives. initView runs after that first delivery, so its
     * when block recomputes the labels from the updated points. Below passPoints the button reads
     * continue exam; otherwise the red pass message is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onExamEvent(event: ExamEvent) {
        studyPlay!!.points = event.message
        if (studyPlay!!.points < studyPlay!!.passPoints) {
            val button = findViewById<Button>(R.id.btn_study_start)
            button.text = "继续考试"
        } else {
            val tvPass = findViewById<TextView>(R.id.tv_pass)
            tvPass.text = "得分${studyPlay!!.points},考试通过啦！"
            findViewById<TextView>(R.id.tv_pass).setTextColor(Color.RED)
            val button = findViewById<Button>(R.id.btn_study_start)
            button.text = "继续学习"
        }
    }

    /**
     * Takes the latest studied time from event.message and redraws only the time label, title and
     * ring, capped as in initView. studyPlay.studyDuration is not changed, so the button label and
     * click routing still use the duration the screen opened with.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoEvent(event: UpdateEvent) {

        Log.d(TAG, "UpdateEvent------------------------${event.message.toLong()}")
        val tvStuTime = findViewById<TextView>(R.id.tv_study_use_time)
        tvStuTime.text = VideoUtils.secondToTime(event.message)

        val tvTitle = findViewById<TextView>(R.id.tv_plan_title)
        tvTitle.text = studyPlay?.name

        if (event.message > studyPlay!!.planDuration!!) {
            val circlePercentBar = findViewById<CirclePercentBar>(R.id.circle_bar)
            circlePercentBar.setPercentData(100f, "%", DecelerateInterpolator())
        } else {
            val circlePercentBar = findViewById<CirclePercentBar>(R.id.circle_bar)
            circlePercentBar.setPercentData(
                100 * (event.message.toFloat() / studyPlay!!.planDuration!!),
                "%",
                DecelerateInterpolator()
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with register in onCreate, so EventBus stops delivering to a destroyed
        // activity and drops its reference to it.
        EventBus.getDefault().unregister(this)
    }

}
