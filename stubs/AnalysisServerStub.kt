// Stand-in for the analysis server at MainActivity.HOST (port 8001), which is not available here.
// POST /panda_api analyses the uploaded photo for the scene (11 skin, 12 light, 13 heavy makeup)
// from its size, brightness and colour; POST /vqa_chat answers the question text; each answer
// gets a generated WAV tone, whose length follows the answer text, served by GET at the path given
// in file.download_url. Built on OkHttp's mockwebserver.
package stubs

import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.sqrt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class AnalysisServerStub : Dispatcher() {
    private val gson = Gson()
    private val sounds = ConcurrentHashMap<String, ByteArray>()
    private val counter = AtomicInteger()

    fun start(port: Int = 8001): MockWebServer =
        MockWebServer().apply { dispatcher = this@AnalysisServerStub; start(java.net.InetAddress.getByName("127.0.0.1"), port) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        val sound = sounds[path]
        return when {
            request.method == "GET" && sound != null ->
                MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(sound))
            request.method == "POST" && path == "/panda_api" -> analyse(formParts(request))
            request.method == "POST" && path == "/vqa_chat" -> chat(formParts(request))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun formParts(request: RecordedRequest): Map<String, ByteArray> {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: return emptyMap()
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                if (name != null) parts[name] = part.body.readByteArray()
            }
        }
        return parts
    }

    private fun analyse(parts: Map<String, ByteArray>): MockResponse {
        val scene = parts["scene_id"]?.decodeToString()?.toIntOrNull()
        val image = parts["image"]?.let { ImageIO.read(ByteArrayInputStream(it)) }
        if (scene !in 11..13 || image == null) return answer(400, "需要 scene_id 11-13 和可解码的照片", null, null)
        var sum = 0.0; var sumSq = 0.0; var red = 0.0; var green = 0.0; var blue = 0.0
        val n = image.width * image.height
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val rgb = image.getRGB(x, y)
            val r = rgb shr 16 and 0xff; val g = rgb shr 8 and 0xff; val b = rgb and 0xff
            val luma = (0.299 * r + 0.587 * g + 0.114 * b) / 255
            sum += luma; sumSq += luma * luma; red += r; green += g; blue += b
        }
        val brightness = sum / n
        val spread = sqrt((sumSq / n - brightness * brightness).coerceAtLeast(0.0))
        val light = when { brightness < 0.35 -> "偏暗，建议到光线充足处再拍"; brightness > 0.75 -> "偏亮，注意避免过曝"; else -> "适中" }
        val tone = when { red > green * 1.15 && red > blue * 1.15 -> "偏红润"; blue > red -> "偏冷白"; else -> "自然" }
        val size = "${image.width}×${image.height}"
        val pct = { v: Double -> "${(v * 100).toInt()}%" }
        val advice = when (scene) {
            11 -> gson.toJson(linkedMapOf(
                "光线" to "平均亮度 ${pct(brightness)}，$light。",
                "肤色" to "整体色调$tone，亮度起伏 ${pct(spread)}，${if (spread < 0.15) "肤色较均匀" else "局部明暗差异明显，注意均匀度"}。",
                "照片" to "分辨率 $size。"))
            12 -> "淡妆分析（照片 $size）\n底妆：整体色调$tone，亮度 ${pct(brightness)}，$light。\n" +
                "建议：${if (spread < 0.15) "妆面均匀，可保持轻薄底妆" else "明暗差异 ${pct(spread)}，可局部遮瑕"}。"
            else -> "浓妆分析（照片 $size）\n妆面：整体色调$tone，亮度 ${pct(brightness)}，$light。\n" +
                "建议：${if (brightness < 0.5) "可提亮高光区域，突出层次" else "可加深眼妆与修容，增强立体感"}。"
        }
        return answer(0, "success", "照片 $size，亮度 ${pct(brightness)}，色调$tone", advice)
    }

    private fun chat(parts: Map<String, ByteArray>): MockResponse {
        val question = parts["user_question"]?.decodeToString().orEmpty()
        val scene = parts["scene_id"]?.decodeToString()?.toIntOrNull()
        if (question.isBlank() || scene !in 11..13) return answer(400, "需要问题文本和 scene_id 11-13", null, null)
        val topic = mapOf(11 to "肤质", 12 to "淡妆", 13 to "浓妆")[scene]
        return answer(0, "success", question, "关于$topic：你问的是「$question」，共${question.length}个字，建议参考分析结果逐项调整。")
    }

    /** The ApiResponse JSON; a reply text gets a generated sound served at its download_url. */
    private fun answer(code: Int, message: String, summary: String?, reply: String?): MockResponse {
        val file = reply?.let {
            val path = "/audio/${counter.incrementAndGet()}.wav"
            sounds[path] = tone(it)
            mapOf("name" to path.substringAfterLast('/'), "download_url" to path)
        }
        val body = mapOf("code" to code, "message" to message, "mode" to "vqa",
            "metadata" to reply?.let { mapOf("summary" to summary, "advice" to reply) }, "file" to file)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
    }

    /** A 16 kHz mono 16-bit WAV sine tone, 50 ms per character of [text], 0.3 to 3 s long. */
    private fun tone(text: String): ByteArray {
        val samples = 16000 * (text.length * 50).coerceIn(300, 3000) / 1000
        val pcm = Buffer()
        for (i in 0 until samples) pcm.writeShortLe((8000 * Math.sin(2 * Math.PI * (300 + text.hashCode() % 200) * i / 16000)).toInt())
        return Buffer().writeUtf8("RIFF").writeIntLe(36 + samples * 2).writeUtf8("WAVEfmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(1).writeIntLe(16000).writeIntLe(32000).writeShortLe(2).writeShortLe(16)
            .writeUtf8("data").writeIntLe(samples * 2).apply { writeAll(pcm) }.readByteArray()
    }
}
