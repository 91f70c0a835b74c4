/*
 * Checks the results screen and the presenter and adapter behind it under Robolectric, with a
 * fresh local API server for each test. The screen test opens the results activity with assignment
 * 202 as the server returns it for user 2, then switches questions through the toolbar spinner.
 * After each switch it compares the chart's data sets, flattened by points() to "x:y" strings,
 * with the history rows that start with "Resp". The presenter test feeds a hand-built reply
 * through a ResultView that only records what it is given, and the adapter test binds history
 * items directly.
 */
package info.selvatec.checkup

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.ResponseSurveyResults
import info.selvatec.checkup.model.ResponseSurveyResults.history.history_values
import info.selvatec.checkup.ui.activity.ResultadosActivity
import info.selvatec.checkup.ui.adapter.HistoryAdapter
import info.selvatec.checkup.ui.presenter.ResultsPresenter
import info.selvatec.checkup.ui.view.ResultView
import info.selvatec.checkup.utils.Consts
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    /**
     * Assigned in start() before every test, so each test talks to its own server.
     */
    lateinit var server: ApiServer

    @Before fun start() { server = Host.server() }
    @After fun stop() { server.stop() }

    /** Each data set's points as "x:y". */
    private fun points(sets: List<ILineDataSet>) =
            sets.map { s -> (0 until s.entryCount).map { "${s.getEntryForIndex(it).x}:${s.getEntryForIndex(it).y}" } }

    @Test
    fun resultsShowChartAndHistoryPerQuestion() {
        // User 2's session must exist before fromServer can read that user's assignment, and the
        // activity reads it from the intent extra.
        Host.signIn(server, 2)
        val assignment = Gson().fromJson(fromServer(server, 2, "assignments/202")["assignment"], Assignments::class.java)
        // Rotated once on the way: the screen is the same.
        val activity = Robolectric.buildActivity(ResultadosActivity::class.java,
                Intent(Host.app, ResultadosActivity::class.java).putExtra(Consts.DATA_DETAIL, assignment)).setup().recreate().get()
        val chart = activity.findViewById<LineChart>(R.id.mResultChart)
        val history = activity.findViewById<RecyclerView>(R.id.mRecyclerResultados)
        // A lambda, so each call re-reads whatever rows the list holds at that moment.
        val answers = { Host.texts(history).filter { it.startsWith("Resp") } }
        // The first question (weight, numeric) loads by itself: one line, and the answers newest first.
        Host.waitFor("the first question's results") { chart.data != null && answers().isNotEmpty() }
        // The chart runs oldest to newest with x as the answer's position (1.0, 2.0), while the
        // history below lists the same two answers newest first.
        assertEquals(listOf(listOf("1.0:82.5", "2.0:81.9")), points(chart.data.dataSets))
        assertEquals(listOf("Respuesta: 81.9", "Respuesta: 82.5"), answers())

        // The two-value glucose question: two lines.
        val spinner = (0 until activity.toolbar.childCount).map { activity.toolbar.getChildAt(it) }.single { it is Spinner } as Spinner
        // Index 1 is the glucose question; single() above fails the test unless the toolbar holds
        // exactly one Spinner.
        spinner.setSelection(1)
        Host.waitFor("the two-value question") { chart.data.dataSetCount == 2 }
        // Each answer splits into one value per series: "98,140" gives 98.0 on the first line and
        // 140.0 on the second, both at x 1.0.
        assertEquals(listOf(listOf("1.0:98.0", "2.0:102.0"), listOf("1.0:140.0", "2.0:151.0")), points(chart.data.dataSets))
        assertEquals(listOf("Respuesta: 102,151", "Respuesta: 98,140"), answers())

        // A choice question: no chart, only its history.
        spinner.setSelection(3)
        // Index 3 is the choice question, whose history rows show the stored option ids.
        Host.waitFor("the choice question") { chart.visibility == View.GONE && answers() == listOf("Respuesta: 1242", "Respuesta: 1241") }
    }

    @Test
    fun presenterParsesPointsSeriesAndFiltersByQuestion() {
        // A history entry for one question, with an empty value and no options; only the ids
        // matter to this test.
        fun v(answer: Int, question: Int) = """{"answer_id":$answer,"question_id":$question,"value":"","options":[]}"""
        // Question 7 has two axes, and its first has three bad points: an empty array, a string
        // and a non-numeric y. Question 8 has one list of points and one plain string. The history
        // spreads question 7's answers over two groups.
        val json = """{"success":true,"data":{"graph":{"yAxis":[
            {"question_id":7,"name":"N","question_type_id":2,"values":[[1,5],[],"x",[2,"bad"],[3,7.5]]},
            {"question_id":7,"name":"second","question_type_id":2,"values":[[9,9]]},
            {"question_id":8,"name":"D","question_type_id":3,"values":[[[1,120],[2,130]],"none"]}]},
            "history":[{"values":[${v(1, 7)},${v(2, 8)}]},{"values":[${v(3, 7)}]}]}}"""
        var sets: List<ILineDataSet>? = null
        var historyIds = listOf<Int>()
        // getResponseData hands the parsed reply back, so loadResults works from this data and
        // makes no request.
        val presenter = ResultsPresenter(object : ResultView {
            val data: ResponseSurveyResults = Gson().fromJson(json, ResponseSurveyResults::class.java)
            override fun setResponseData(mResponse: ResponseSurveyResults) {}
            override fun getResponseData() = data
            override fun hideLoading() {}
            override fun showLoading() {}
            override fun onResultLoaded(mDataSets: List<ILineDataSet>) { sets = mDataSets }
            override fun setHistoryData(mhistory_values: ArrayList<history_values>) { historyIds = mhistory_values.map { it.answer_id } }
        }, Host.app)

        // Numeric: the first matching axis only, malformed points skipped, one filled line.
        presenter.loadResults(7, 1)
        // Of the five entries, only [1,5] and [3,7.5] survive; the second axis for question 7,
        // with [9,9], is ignored.
        assertEquals(listOf(listOf("1.0:5.0", "3.0:7.5")), points(sets!!))
        assertEquals(listOf("N" to true), sets!!.map { it.label to it.isDrawFilledEnabled })
        // Answers 1 and 3 come from two history groups, kept in group order.
        assertEquals(listOf(1, 3), historyIds)

        // Two-value: an unfilled line per series; a series that is not a list gives an empty line.
        presenter.loadResults(8, 1)
        // The string "none" still yields a data set, just with no points.
        assertEquals(listOf(listOf("1.0:120.0", "2.0:130.0"), listOf()), points(sets!!))
        assertEquals(listOf(false, false), sets!!.map { it.isDrawFilledEnabled })
        assertEquals(listOf(2), historyIds)

        // A question without an axis: no chart update and no history.
        sets = null
        presenter.loadResults(99, 1)
        assertNull(sets)
        // historyIds was [2] before this call, so the history was replaced with an empty list
        // rather than left as it was.
        assertEquals(listOf<Int>(), historyIds)
    }

    @Test
    fun historyNamesTheChosenOptions() {
        val options = """[{"id":1141,"question_id":114,"name":"Fiebre"},{"id":1142,"question_id":114,"name":"Tos"}]"""
        // Type 6 stores the chosen option ids, comma separated, in value.
        fun item(value: String) = """{"answer_id":1,"question_id":114,"value":"$value","question_type_id":6,"init_date":0,"options":$options}"""
        val adapter = HistoryAdapter()
        adapter.items = Gson().fromJson<List<history_values>>("[${item("1142,1141")},${item("1142,9999")},${item("9999")}]",
                object : TypeToken<List<history_values>>() {}.type)
        // Each item gets a fresh holder; the text after the label's colon is the answer as shown.
        val shown = adapter.items.indices.map { i ->
            adapter.onCreateViewHolder(FrameLayout(Host.app), 0).also { adapter.onBindViewHolder(it, i) }
                    .mTxtResponse.text.toString().substringAfter(":").trim()
        }
        // Option ids become their names in the answer's order; an unknown id adds nothing.
        assertEquals(listOf("Tos, Fiebre", "Tos", ""), shown)
    }
}
