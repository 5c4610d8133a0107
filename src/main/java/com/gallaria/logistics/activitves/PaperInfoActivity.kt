/*
 * Runs a timed exam for the plan id passed in the intent: it downloads the paper, shows one
 * question at a time, records the chosen letters for each question and submits a scored record.
 * paperInfo fetches the paper over OkHttp and then, on the UI thread, starts the countdown, builds
 * answerSheet with one entry per question in question order, and shows the first question. That
 * order matters because every option handler and display method indexes answerSheet.answer by pos.
 * The per-second timer and the confirm dialog both end in submitPaper, which scores locally,
 * uploads the sheet, then finishes and opens the result route.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Answer
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.Paper
import com.gallaria.logistics.event.ExamEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.ShowTextUtil
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.VideoUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

/**
 * Registered with ARouter under ACTIVITY_TRAIN_PAPER so other screens open it by path; it expects
 * a "PLAN_ID" string extra.
 */
@Route(path = ARouterImpl.ACTIVITY_TRAIN_PAPER)
class PaperInfoActivity : BaseActivity() {

    /**
     * Whole parsed paper response; it is null until paperInfo succeeds, and the !! reads in
     * initItem, initAnswer and result assume it is set by then.
     */
    private var mPaperData: Paper? = null

    var TAG = "PaperInfoActivity";

    /**
     * 计分
     */
    var score: Int = 0

    /**
     * Filled from the intent in initData; it is sent in the paper query, stored in the answer
     * sheet and forwarded to the result screen.
     */
    private var planId: String = ""


    /**
     * Wall-clock millis taken when the paper finished loading; it stays 0 before that, which
     * onStart uses to tell that no countdown has begun.
     */
    private var startTime: Long = 0
    /**
     * Wall-clock millis taken in submitPaper; both times are sent as strings in the record.
     */
    private var endTime: Long = 0


    /**
     * 题
     */
    private var paper: List<Paper.Question>? = ArrayList()


    /**
     * 用户填入的答案（结果）
     */
    var answerSheet = Answer()

    /**
     * Counts timer ticks, not wall time: ticks stop while the screen is stopped, so time spent
     * away from the screen is not counted.
     */
    var time: Long = 0 //已用时间（秒）
    /**
     * Countdown limit in seconds; the 60 is replaced by quizTime * 60 once the paper loads, e.g.
     * quizTime 30 gives 1800.
     */
    var timeEnd: Long = 60


    /**
     * Each submitExamDialog call builds a new dialog and overwrites this reference.
     */
    var dialog: AlertDialog? = null

    /**
     * 计时器对象
     */
    var timer: Timer? = null

    /**
     * Holds the ShowTextUtil created for the question most recently shown.
     */
    private var mQuestionUtil: ShowTextUtil? = null
    private var mQuestionTv: TextView? = null
    /**
     * Index of the shown question into both paper and answerSheet.answer; every option handler
     * writes to answerSheet.answer[pos].
     */
    private var pos: Int = 0
    /**
     * Both stay 0 here and are handed to each new ShowTextUtil in initQuestion.
     */
    private var itemShowLength: Long = 0
    private var startLength: Int = 0
    /**
     * True while the exam runs; submitPaper sets it false so a timer tick already queued on the UI
     * thread can no longer count or submit.
     */
    var paperEnd = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paper_info)
        // initData must run before paperInfo, whose query uses planId; the view listeners are
        // attached before any question exists and read answerSheet only on user input.
        initData()
        initView()
        paperInfo()
    }

    /**
     * The toolbar home arrow opens the submit confirmation and consumes the event instead of going
     * back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                submitExamDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initView() {

        showTitle("考试")

        setBackEnabled(true)
        mQuestionTv = findViewById(R.id.tv_question)

        // Initial next handler; showSubmit and showNext later replace it, so any change to paging
        // must also be made in showNext.
        findViewById<Button>(R.id.btn_next).setOnClickListener {
            // Only moves forward while a later question exists; with a single question this does
            // nothing and the exam is submitted through the back or home dialog.
            if (paper!!.isNotEmpty() && pos < paper!!.size - 1) {
                // Reaching the last index switches the button to submit, e.g. with 5 questions,
                // moving to pos 4 makes 4 + 1 == 5 true.
                pos++
                if (pos + 1 == paper!!.size) {
                    showSubmit()
                }
                initQuestion(pos)
            }
        }

        findViewById<Button>(R.id.btn_up).setOnClickListener {
            if (pos != 0) {

                // After stepping back the current question is no longer the last, so the button is
                // turned back into "next" before the earlier question is shown.
                pos--
                showNext()
                initQuestion(pos)
            }
        }
        // Radio handlers store a single letter by button position, overwriting any earlier choice;
        // that letter, not the option's tabControl, is what gets compared with trueAnswer.
        findViewById<RadioButton>(R.id.option_a).setOnClickListener {
            if (findViewById<RadioButton>(R.id.option_a).isChecked) {
                findViewById<RadioButton>(R.id.option_a).isChecked = true
                answerSheet.answer!![pos].option = "A"
            } else {
                findViewById<RadioButton>(R.id.option_a).isChecked = false
            }
            Log.e(TAG, "answer_option_a" + Gson().toJson(answerSheet))
        }
        findViewById<RadioButton>(R.id.option_b).setOnClickListener {
            if (findViewById<RadioButton>(R.id.option_b).isChecked) {
                answerSheet.answer!![pos].option = "B"
                findViewById<RadioButton>(R.id.option_b).isChecked = true
            }
            Log.e(TAG, "answer" + Gson().toJson(answerSheet))
        }
        findViewById<RadioButton>(R.id.option_c).setOnClickListener {
            if (findViewById<RadioButton>(R.id.option_c).isChecked) {
                answerSheet.answer!![pos].option = "C"
                findViewById<RadioButton>(R.id.option_c).isChecked = true
            }
            Log.e(TAG, "answer" + Gson().toJson(answerSheet))
        }
        findViewById<RadioButton>(R.id.option_d).setOnClickListener {
            if (findViewById<RadioButton>(R.id.option_d).isChecked) {
                answerSheet.answer!![pos].option = "D"

                findViewById<RadioButton>(R.id.option_d).isChecked = true
            }
            Log.e(TAG, "answer" + Gson().toJson(answerSheet))
        }
        // True/false answers reuse letters: true stores "A" and false stores "B", which
        // tfQuestions compares by exact equality when the question is shown again.
        findViewById<RadioButton>(R.id.option_true).setOnClickListener {
            if (findViewById<RadioButton>(R.id.option_true).isChecked) {
                answerSheet.answer!![pos].option = "A"
                findViewById<RadioButton>(R.id.option_true).isChecked = true
            } else {
                findViewById<RadioButton>(R.id.option_true).isChecked = false
            }
            Log.e(TAG, "answer_option_true" + Gson().toJson(answerSheet))
        }
        findViewById<RadioButton>(R.id.option_false).setOnClickListener {
            if (findViewById<RadioButton>(R.id.option_false).isChecked) {

                findViewById<RadioButton>(R.id.option_false).isChecked = true
                answerSheet.answer!![pos].option = "B"
            }
            Log.e(TAG, "answer" + Gson().toJson(answerSheet))
        }
        // Checkbox answers are kept as one sorted string of letters: with "C" stored, checking A
        // gives "AC", and then checking B gives "BAC", which is sorted to "ABC".
        findViewById<AppCompatCheckBox>(R.id.cb_a).setOnCheckedChangeListener { _, isCheck ->
            if (isCheck) {
                // The contains check prevents duplicate letters when the box is set checked again,
                // for example when multiChoice restores a saved answer.
                if (!answerSheet.answer!![pos].option.contains("A")) {
                    answerSheet.answer!![pos].option = "A" + answerSheet.answer!![pos].option
                    if (answerSheet.answer!![pos].option.isNotEmpty()) {
                        answerSheet.answer!![pos].option =
                            String(answerSheet.answer!![pos].option.toCharArray().sortedArray())
                    }
                }
                findViewById<AppCompatCheckBox>(R.id.cb_a).isChecked = true

            } else {
                // Unchecking removes the letter, ignoring case, e.g. "ABC" without B becomes "AC".
                if (answerSheet.answer!![pos].option.contains("A")) {
                    answerSheet.answer!![pos].option =
                        answerSheet.answer!![pos].option.replace("A", "", true)
                }
            }
            Log.e(TAG, "answer" + Gson().toJson(answerSheet))
        }
        // Same add, sort and remove rules as cb_a, for letter B.
        findViewById<AppCompatCheckBox>(R.id.cb_b).setOnCheckedChangeListener { _, isCheck ->
            if (isCheck) {
                if (!answerSheet.answer!![pos].option.contains("B")) {
                    answerSheet.answer!![pos].option = "B" + answerSheet.answer!![pos].option
                    if (answerSheet.answer!![pos].option.isNotEmpty()) {
                        answerSheet.answer!![pos].option =
                            String(answerSheet.answer!![pos].option.toCharArray().sortedArray())
                    }
                }
                findViewById<AppCompatCheckBox>(R.id.cb_b).isChecked = true
            } else {
                if (answerSheet.answer!![pos].option.contains("B")) {
                    answerSheet.answer!![pos].option =
                        answerSheet.answer!![pos].option.replace("B", "", true)
                }
            }
            Log.e(TAG, "answer" + Gson().toJson(answerSheet))
        }
        // Same rules for letter C.
        findViewById<AppCompatCheckBox>(R.id.cb_c).setOnCheckedChangeListener { _, isCheck ->
            if (isCheck) {
                if (!answerSheet.answer!![pos].option.contains("C")) {
                    answerSheet.answer!![pos].option = "C" + answerSheet.answer!![pos].option
                    if (answerSheet.answer!![pos].option.isNotEmpty()) {
                        answerSheet.answer!![pos].option =
                            String(answerSheet.answer!![pos].option.toCharArray().sortedArray())
                    }
                }
                findViewById<AppCompatCheckBox>(R.id.cb_c).isChecked = true
            } else {
                if (answerSheet.answer!![pos].option.contains("C")) {
                    answerSheet.answer!![pos].option =
                        answerSheet.answer!![pos].option.replace("C", "", true)
                }
            }
            Log.e(TAG, "answer" + Gson().toJson(answerSheet))
        }
        // Same rules for letter D.
        findViewById<AppCompatCheckBox>(R.id.cb_d).setOnCheckedChangeListener { _, isCheck ->
            if (isCheck) {
                if (!answerSheet.answer!![pos].option.contains("D")) {
                    answerSheet.answer!![pos].option = "D" + answerSheet.answer!![pos].option
                    if (answerSheet.answer!![pos].option.isNotEmpty()) {
                        answerSheet.answer!![pos].option =
                            String(answerSheet.answer!![pos].option.toCharArray().sortedArray())
                    }
                }
                findViewById<AppCompatCheckBox>(R.id.cb_d).isChecked = true
            } else {
                if (answerSheet.answer!![pos].option.contains("D")) {
                    answerSheet.answer!![pos].option =
                        answerSheet.answer!![pos].option.replace("D", "", true)
                }
            }
            Log.e(TAG, "answer" + Gson().toJson(answerSheet))
        }

    }

    private fun initData() {
        planId = intent.getStringExtra("PLAN_ID")
    }

    @SuppressLint("SetTextI18n")
    fun initItem() {


        // Shows the question count and total points, then the first question; answerSheet must
        // already be filled by initAnswer, since initQuestion reads answerSheet.answer[0].
        findViewById<TextView>(R.id.tv_exam_count).text =
            "共" + mPaperData!!.data!!.questionVos!!.size + "题"
        findViewById<TextView>(R.id.tv_total_score).text =
            "总分：" + mPaperData!!.data!!.totalPoints + "分"

        initQuestion(0)
    }


    /**
     * 单选
     */
    private fun singleChoice(options: List<Paper.Option>?, i: Int) {
        // Labels up to four radio buttons as "tabControl:description"; buttons B to D are hidden
        // when there are fewer options than their position.
        if (options != null) {
            if (options!!.size >= 1) {
                findViewById<RadioButton>(R.id.option_a).text =
                    options!![0].tabControl + ":" + options!![0].optionDescription
                findViewById<RadioButton>(R.id.option_a).visibility = View.VISIBLE
            }
            if (options.size >= 2) {
                findViewById<RadioButton>(R.id.option_b).text =
                    options!![1].tabControl + ":" + options!![1].optionDescription
                findViewById<RadioButton>(R.id.option_b).visibility = View.VISIBLE
            } else findViewById<RadioButton>(R.id.option_b).visibility = View.GONE
            if (options!!.size >= 3) {
                findViewById<RadioButton>(R.id.option_c).text =
                    options!![2].tabControl + ":" + options!![2].optionDescription
                findViewById<RadioButton>(R.id.option_c).visibility = View.VISIBLE
            } else findViewById<RadioButton>(R.id.option_c).visibility = View.GONE
            if (options!!.size >= 4) {
                findViewById<RadioButton>(R.id.option_d).text =
                    options!![3].tabControl + ":" + options!![3].optionDescription
                findViewById<RadioButton>(R.id.option_d).visibility = View.VISIBLE
            } else findViewById<RadioButton>(R.id.option_d).visibility = View.GONE
            // Restores the saved choice by letter, e.g. a stored "C" checks only option_c; setting
            // isChecked fires no click handler, so the stored answer is left as it is.
            findViewById<RadioButton>(R.id.option_a).isChecked =
                answerSheet.answer!![i].option.contains("A")
            findViewById<RadioButton>(R.id.option_b).isChecked =
                answerSheet.answer!![i].option.contains("B")
            findViewById<RadioButton>(R.id.option_c).isChecked =
                answerSheet.answer!![i].option.contains("C")
            findViewById<RadioButton>(R.id.option_d).isChecked =
                answerSheet.answer!![i].option.contains("D")
        }
        // Panel visibility is switched even when options is null, leaving only the radio group
        // visible.
        findViewById<RadioGroup>(R.id.radio).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.cb_layout).visibility = View.GONE
        findViewById<RadioGroup>(R.id.radio_tf).visibility = View.GONE
    }

    /**
     * 多选
     */
    private fun multiChoice(options: List<Paper.Option>?, i: Int) {


        // Labels only as many boxes as there are options; cb_a is shown whenever options exist.
        if (options != null && options!!.size > 0) {

            findViewById<AppCompatCheckBox>(R.id.cb_a).text =
                options!![0].tabControl + ":" + options!![0].optionDescription
            if (options.size > 1) findViewById<AppCompatCheckBox>(R.id.cb_b).text =
                options!![1].tabControl + ":" + options!![1].optionDescription
            if (options.size > 2) findViewById<AppCompatCheckBox>(R.id.cb_c).text =
                options!![2].tabControl + ":" + options!![2].optionDescription
            if (options.size > 3) findViewById<AppCompatCheckBox>(R.id.cb_d).text =
                options!![3].tabControl + ":" + options!![3].optionDescription
            // A box without an option of this question is hidden, not left with an earlier one's.
            findViewById<AppCompatCheckBox>(R.id.cb_b).visibility = if (options.size > 1) View.VISIBLE else View.GONE
            findViewById<AppCompatCheckBox>(R.id.cb_c).visibility = if (options.size > 2) View.VISIBLE else View.GONE
            findViewById<AppCompatCheckBox>(R.id.cb_d).visibility = if (options.size > 3) View.VISIBLE else View.GONE

            // Setting isChecked here fires the change listeners from initView; because pos already
            // equals i, they rewrite the same entry to the same value, e.g. a stored "AC" checks A
            // and C, which are already present, and clears B and D, which are absent.
            findViewById<AppCompatCheckBox>(R.id.cb_a).isChecked =
                answerSheet.answer!![i].option.contains("A")
            findViewById<AppCompatCheckBox>(R.id.cb_b).isChecked =
                answerSheet.answer!![i].option.contains("B")
            findViewById<AppCompatCheckBox>(R.id.cb_c).isChecked =
                answerSheet.answer!![i].option.contains("C")
            findViewById<AppCompatCheckBox>(R.id.cb_d).isChecked =
                answerSheet.answer!![i].option.contains("D")
        }
        findViewById<LinearLayout>(R.id.cb_layout).visibility = View.VISIBLE
        findViewById<RadioGroup>(R.id.radio).visibility = View.GONE
        findViewById<RadioGroup>(R.id.radio_tf).visibility = View.GONE
    }

    /**
     * 判断题
     */
    private fun tfQuestions(options: List<Paper.Option>?, i: Int) {

        if (options != null) {
            // Labels and restores state only when there are exactly two options; otherwise the
            // group is shown without new labels.
            if (options!!.size == 2) {
                findViewById<RadioButton>(R.id.option_true).text =
                    options!![0].tabControl + ":" + options!![0].optionDescription
                findViewById<RadioButton>(R.id.option_false).text =
                    options!![1].tabControl + ":" + options!![1].optionDescription
                // Exact match, so only a stored "A" or "B" checks a button.
                findViewById<RadioButton>(R.id.option_true).isChecked =
                    answerSheet.answer!![i].option == "A"
                findViewById<RadioButton>(R.id.option_false).isChecked =
                    answerSheet.answer!![i].option == "B"
            }

        }
        findViewById<LinearLayout>(R.id.cb_layout).visibility = View.GONE
        findViewById<RadioGroup>(R.id.radio_tf).visibility = View.VISIBLE
        findViewById<RadioGroup>(R.id.radio).visibility = View.GONE
    }

    /**
     * 初始化试题
     */
    private fun initQuestion(pos: Int) {
        // Fails if pos is outside paper; callers keep pos between 0 and size - 1.
        val question = paper!![pos]
        // Hands the numbered text to a new ShowTextUtil on tv_question, e.g. pos 2, description
        // "X" and 5 points give "3.X. (5分)".
        ShowTextUtil(
            mQuestionTv,
            "${pos + 1}.${question.problemDescription}. (${question.points}分)", itemShowLength
        ).apply {
            mQuestionUtil = this
            this.startTv(startLength)
        }
        Log.e(TAG, "answer" + Gson().toJson(answerSheet))
        // A type matching none of the three branches leaves the option panels as the previous
        // question set them.
        when (question.type) {
            "checkbox" -> {

                multiChoice(question.options, pos)
            }
            "radio" -> {
                // Clears the group so the previous question's choice does not stay checked;
                // clearCheck fires no click handler, so stored answers are untouched, and
                // singleChoice then re-checks from the sheet.
                findViewById<RadioGroup>(R.id.radio).clearCheck()
                singleChoice(question.options, pos)
            }
            "tf" -> {
                findViewById<RadioGroup>(R.id.radio_tf).clearCheck()

                tfQuestions(question.options, pos)
            }
        }

    }

    /**
     * Turns the next button into the submit button on the last question by replacing its click
     * handler.
     */
    private fun showSubmit() {
        findViewById<Button>(R.id.btn_next).text = "提交试卷"
        findViewById<Button>(R.id.btn_next).setOnClickListener {
            submitExamDialog()
        }
    }

    /**
     * Restores the next behaviour after stepping back; its handler checks after each move whether
     * to become submit or stay next.
     */
    private fun showNext() {
        findViewById<Button>(R.id.btn_next).text = "下一题"
        findViewById<Button>(R.id.btn_next).setOnClickListener {

            if (paper!!.isNotEmpty() && pos < paper!!.size - 1) {
                // e.g. with 5 questions, moving from 3 to 4 turns the button into submit.
                pos++
                if (pos + 1 == paper!!.size) {
                    showSubmit()
                } else {
                    showNext()
                }
                initQuestion(pos)
            }
        }
    }

    /**
     * 发送成绩并跳转结果页
     */
    fun result() {
        // Posts the score on EventBus for any subscribers, then opens the result route with plan
        // id, score, used time as formatted by VideoUtils, paper name and pass points as string
        // extras.
        var event = ExamEvent(score)
        EventBus.getDefault().post(event)
        ARouter.getInstance().build("/train/paper/result")
            .withString("planId", planId)
            .withString("score", score.toString())
            .withString("time", VideoUtils.secondToTime(time))
            .withString("name", mPaperData!!.data!!.name)
            .withString("passPoints", mPaperData!!.data!!.passPoints)
            .navigation()
    }

    /**
     * Builds a confirm dialog from dialog_start: confirming calls submitPaper, cancelling only
     * closes it, and a touch outside does not dismiss it.
     */
    private fun submitExamDialog() {
        val dialogView: View = View.inflate(this, R.layout.dialog_start, null)

        dialog = AlertDialog.Builder(this).setTitle(null).setView(dialogView).show()
        dialog?.setCanceledOnTouchOutside(false)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
        val tvTip = dialogView.findViewById<TextView>(R.id.tv_reason)
        val btnComfirm = dialogView.findViewById<Button>(R.id.btn_yes)
        val btnCancle = dialogView.findViewById<Button>(R.id.btn_no)
        tvTitle.text = "提交试卷"
        tvTip.text = "提交后不可修改，确认提交试卷内容？"
        btnCancle.text = "取消"
        btnComfirm.text = "确认提交"
        btnComfirm.setOnClickListener {
            submitPaper()
            dialog?.dismiss()
        }
        btnCancle.setOnClickListener {
            dialog?.dismiss()
        }

        dialog?.show()
    }


    /**
     * 计时器
     */
    private fun startTimer() {
        // Reuses the timer field if it is set; onStop cancels and nulls it, and a new Timer is
        // created here because a cancelled Timer cannot schedule again.
        if (timer == null) {
            timer = Timer()
        }
        // The first tick runs at once and then every second, each posted to the UI thread, so
        // time, paperEnd and the text view are only touched there.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (paperEnd) {
                        // Submits on the tick after time reaches timeEnd: with timeEnd 1800 the
                        // first tick shows 1799 left, the 1800th shows 0, and the 1801st submits.
                        if (time == timeEnd) {
                            submitPaper()
                        } else {
                            time++
                            findViewById<TextView>(R.id.tv_time).text =
                                "剩余时间：" + VideoUtils.secondToTime(timeEnd - time)
                        }
                    }
                }
            }
        }, 0, 1000)
    }

    /**
     * Loads the paper for planId; the URL is assembled by StringUtils.jointStr from the server
     * path, the planId key and value, and HttpUtils.doGet().
     */
    private fun paperInfo() {
        val client = OkHttpClient();
        var url = StringUtils.jointStr(
            Constant.getServerPath() + "/paper/getPaper?",
            "&planId=",
            planId,
            HttpUtils.doGet()
        )
        Log.d("video", "videourl-------url=" + url)


        val request = Request.Builder().url(url).get().build()
        // Callbacks run on an OkHttp worker thread, so views and toasts go through runOnUiThread.
        client.newCall(request).enqueue(object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Only a successful response is read; any other status leaves the screen without
                // questions.
                if (response.isSuccessful) {
                    var responseData = response.body()!!.string().toString()
                    mPaperData = Gson().fromJson(responseData, Paper::class.java)
                    // A body without data closes the screen at once.
                    if (mPaperData?.data == null) {
                        finish()
                        return
                    }
                    // State setup runs on the UI thread, where the timer ticks and click handlers
                    // also read it.
                    runOnUiThread {
                        paper = mPaperData!!.data!!.questionVos
                        timeEnd = mPaperData!!.data!!.quizTime * 60L
                        startTime = System.currentTimeMillis()
                        // startTime is set before the timer starts so onStart can tell that
                        // loading has finished; initAnswer runs before initItem because the first
                        // question reads its answer entry.
                        startTimer()
                        initAnswer()
                        initItem()
                    }

                }
            }

        })
    }

    /**
     * Appends one entry per question in the same order as paper, so answerSheet.answer[i] belongs
     * to paper[i]; it runs once, after the paper loads.
     */
    fun initAnswer() {
        answerSheet.paperId = mPaperData!!.data!!.id
        answerSheet.planId = planId
        // score is still 0 here; submitPaper overwrites this value.
        answerSheet.score = score.toString()

        mPaperData!!.data!!.questionVos!!.forEachIndexed { position, question ->
            var questionAnswer = Answer.QuestionAnswer()
            questionAnswer.questionId = question.id
            questionAnswer.score = question.points
            answerSheet.answer!!.add(questionAnswer)

            mPaperData!!.data!!.questionVos!![position].options!!.forEachIndexed { _, item ->
                if (item.isAnswer == 1) {
                    // Appends the tabControl of each option with isAnswer == 1 in list order, e.g.
                    // with B and D marked, "B" then "D" are appended; scoring compares this with
                    // the chosen letters by exact string equality.
                    questionAnswer.trueAnswer += item.tabControl
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The countdown stopped in onStop goes on once the exam is back in front, until it is submitted.
        if (paperEnd && startTime != 0L && timer == null) startTimer()
    }

    override fun onStop() {
        // Cancels the countdown whenever the screen leaves the foreground; onStart then creates a
        // new timer, and time resumes from its stored value.
        super.onStop()
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    /**
     * Called from the confirm dialog or from a timer tick, both on the UI thread.
     */
    fun submitPaper() {
        // The countdown is stopped first so no later tick can call this again.
        paperEnd = false
        timer?.cancel()
        timer=null;
        endTime = System.currentTimeMillis()
        runOnUiThread {
            showLoadDialog("提交")
        }
        // The score is recomputed from zero on each call, so a repeated submission does not add
        // points twice; a question earns its full points only when option equals trueAnswer
        // exactly.
        score = 0
        for (item in answerSheet.answer!!) {
            if (item.option == item.trueAnswer) {
                score += item.score
            }
        }
        answerSheet.startTime = startTime.toString()
        answerSheet.endTime = endTime.toString()
        answerSheet.score = score.toString()
        val client = OkHttpClient();
        // The whole sheet is sent as URL-encoded JSON in the "record" query parameter of a GET
        // request, followed by HttpUtils.doGet().
        var answers = Gson().toJson(answerSheet)

        val request = Request.Builder()
            .url(Constant.getServerPath() + "/paper/record?" + "&record=" + URLEncoder.encode(
                answers,
                "utf-8"
            ) + HttpUtils.doGet()).get().build()
        client.newCall(request).enqueue(object :
            Callback {
            // A network failure shows only a toast; paperEnd stays false, so the timer never
            // submits again, and the dialog path is still open.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    dismissLoadDialog()
                }
                // Any successful status finishes this screen and opens the result route with the
                // score computed above.
                if (response.isSuccessful) {
                    var responseData = response.body()!!.string().toString()
                    val bean = Gson().fromJson(responseData, CommonData::class.java)

                    finish()

                    runOnUiThread {
                        result()
                    }

                }
            }

        })
    }

    /**
     * Back opens the submit confirmation instead of leaving, so the exam ends only through
     * submission.
     */
    override fun onBackPressed() {
        submitExamDialog()
    }
}
