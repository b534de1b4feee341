/*
 * Resolves the ordered list of header IDs from app assets, trying the first row of an Excel
 * workbook first and a JSON string array second. The first non-empty result is kept in memory.
 * loadOrderedIds drives this fallback, loadOrderedIdsFromExcel turns the cells of sheet 0 into
 * trimmed strings, and translate supplies the error toast text in the language given by the
 * injected provider.
 */
package com.pritero.test1

import android.content.Context
import android.util.Log
import android.widget.Toast
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONArray
import java.nio.charset.Charset

class HeaderOrderRepository(
    private val context: Context,
    private val languageIDProvider: () -> String = { "GERMAN" }
) {
    private val tag = "HeaderOrderRepository"
    // Null until a list has been loaded; once set, later calls return it without reading the
    // assets again. A failed load leaves it null, so the next call retries.
    private var orderedIdsCache: List<String>? = null

    fun loadOrderedIds(): List<String> {
        orderedIdsCache?.let { return it }

        // 1) Zuerst Excel versuchen
        val excelIds = try {
            loadOrderedIdsFromExcel("header_order.xlsx")
        } catch (t: Throwable) {
            Log.w(tag, "header_order.xlsx konnte nicht gelesen werden: ${t.message}")
            emptyList()
        }

        if (excelIds.isNotEmpty()) {
            orderedIdsCache = excelIds
            return excelIds
        }

        // 2) Fallback: JSON
        return try {
            val json = context.assets.open("header_order.json").readBytes()
                .toString(Charset.forName("UTF-8"))
            val arr = JSONArray(json)
            // Copies the array in index order, so the JSON order is the header order; an empty
            // array is cached as an empty list.
            val list = MutableList(arr.length()) { arr.getString(it) }
            orderedIdsCache = list
            list
        } catch (e: Exception) {
            Log.e(tag, "Weder header_order.xlsx noch header_order.json verfügbar/gültig: ${e.message}")
            // Creating a Toast needs a calling thread with a Looper, normally the main thread; the
            // toast appears on every call that ends here, since nothing is cached.
            Toast.makeText(
                context,
                translate("no_header_template_found"),
                Toast.LENGTH_LONG
            ).show()
            emptyList()
        }
    }

    /**
     * Erwartetes Format:
     * - Erste Zeile = IDs
     * - Enthält die erste Zelle der Zeile "#", wird sie ignoriert
     * - Nur Blatt 0 wird gelesen, weitere Blätter werden ignoriert
     */
    private fun loadOrderedIdsFromExcel(assetName: String): List<String> {
        context.assets.open(assetName).use { input ->
            val wb = XSSFWorkbook(input)
            // Both the asset stream and the workbook are closed by use, also on the early returns,
            // which leave the whole function from inside the inline lambdas.
            wb.use {
                val sheet = it.getSheetAt(0) ?: return emptyList()
                val firstRow = sheet.getRow(0) ?: return emptyList()

                val firstIdx = firstRow.firstCellNum.toInt()
                // In POI lastCellNum is one past the last cell index, so the until loop still
                // reaches the last cell: cells in columns B to D give firstIdx 1, lastIdx 4 and
                // indices 1, 2, 3.
                val lastIdx = firstRow.lastCellNum.toInt()

                val out = ArrayList<String>()
                for (i in firstIdx until lastIdx) {
                    val c = firstRow.getCell(i) ?: continue
                    val v = when (c.cellType) {
                        CellType.STRING -> c.stringCellValue
                        CellType.NUMERIC -> {
                            // IDs sollten Strings sein; wenn numeric, dann ohne endloses .0
                            if (DateUtil.isCellDateFormatted(c)) {
                                c.dateCellValue.time.toString()
                            } else {
                                val d = c.numericCellValue
                                // Whole numbers lose the fraction: 42.0 becomes "42", while 42.5
                                // stays "42.5".
                                if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
                            }
                        }
                        CellType.BOOLEAN -> c.booleanCellValue.toString()
                        // A formula's cached result is read by its own type; reading a number as a
                        // string would throw and discard the whole header.
                        CellType.FORMULA -> when (c.cachedFormulaResultType) {
                            CellType.STRING -> c.richStringCellValue.string
                            CellType.NUMERIC -> c.numericCellValue.let { d -> if (d % 1.0 == 0.0) d.toLong().toString() else d.toString() }
                            CellType.BOOLEAN -> c.booleanCellValue.toString()
                            else -> ""
                        }
                        else -> ""
                    }
                    val trimmed = v.trim()
                    if (trimmed.isNotEmpty()) {
                        // Kommentarspalte: erste Spalte hat Header "#", nicht als ID übernehmen
                        if (i == firstIdx && trimmed == "#") continue
                        out.add(trimmed)
                    }
                }
                return out
            }
        }
    }

    private fun translate(key: String): String =
        LanguageManager.getText(languageIDProvider(), key)
}
