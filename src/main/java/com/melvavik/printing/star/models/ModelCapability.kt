/*
 * Looks up a Star printer's settings in two steps: getModel turns a model or port name into an
 * index into the models list by prefix, and the getters read the emulation, paper size and port
 * settings at that index. The first model with a matching prefix wins, and the match is
 * case-sensitive; a name that matches none gives -1, which callers must check before using the
 * getters.
 */
package com.melvavik.printing.star.models

import com.melvavik.printing.models.enums.PaperSize
import com.starmicronics.starioextension.StarIoExt

/**
 * The Star models this app prints on: the model name (or port name) prefixes that identify each,
 * with its emulation, paper width and port settings.
 */
object ModelCapability {

    private class Model(
        val prefixes: List<String>,
        val emulation: StarIoExt.Emulation,
        val paperSize: PaperSize,
        val portSettings: String
    )

    /**
     * List order fixes the indices getModel returns, so reordering changes which model an index
     * held by a caller means. Example: a name starting "mC-Print3" gives 4, so getPaperSize(4) is
     * THREE_INCH.
     */
    private val models = listOf(
        Model(listOf("TSP143IIIW", "TSP143IIILAN", "TSP143IIIBI", "TSP143IIIU", "TSP100", "TSP143"), StarIoExt.Emulation.StarGraphic, PaperSize.THREE_INCH, ""),
        Model(listOf("TSP650II", "TSP650", "TSP654"), StarIoExt.Emulation.StarLine, PaperSize.THREE_INCH, ""),
        Model(listOf("TSP700II", "TSP743"), StarIoExt.Emulation.StarLine, PaperSize.THREE_INCH, ""),
        Model(listOf("TSP800II", "TSP847"), StarIoExt.Emulation.StarLine, PaperSize.FOUR_INCH, ""),
        Model(listOf("mC-Print3", "MCP31"), StarIoExt.Emulation.StarPRNT, PaperSize.THREE_INCH, ""),
        Model(listOf("mC-Print2", "MCP21", "MCP20"), StarIoExt.Emulation.StarPRNT, PaperSize.TWO_INCH, ""),
        Model(listOf("mPOP", "POP10"), StarIoExt.Emulation.StarPRNT, PaperSize.TWO_INCH, ""),
        Model(listOf("SM-S210i", "SM-S220i", "SM-S230i"), StarIoExt.Emulation.EscPosMobile, PaperSize.TWO_INCH, "mini"),
        Model(listOf("SM-T300i", "SM-T300"), StarIoExt.Emulation.EscPosMobile, PaperSize.THREE_INCH, "mini"),
        Model(listOf("SM-T400i"), StarIoExt.Emulation.EscPosMobile, PaperSize.FOUR_INCH, "mini"),
        Model(listOf("SM-L200"), StarIoExt.Emulation.StarPRNTL, PaperSize.TWO_INCH, "Portable"),
        Model(listOf("SM-L300"), StarIoExt.Emulation.StarPRNTL, PaperSize.THREE_INCH, "Portable"),
        Model(listOf("BSC10", "BSC-10"), StarIoExt.Emulation.EscPos, PaperSize.ESCPOS_THREE_INCH, "escpos"),
        Model(listOf("SP700", "SP712", "SP742"), StarIoExt.Emulation.StarDotImpact, PaperSize.DOT_THREE_INCH, "")
    )

    /** The index of the model whose prefix [name] starts with, or -1. */
    fun getModel(name: String): Int = models.indexOfFirst { model -> model.prefixes.any { name.startsWith(it) } }

    /**
     * model must come from getModel and must not be -1; an index outside the list throws
     * IndexOutOfBoundsException here and in the getters below.
     */
    fun getEmulation(model: Int): StarIoExt.Emulation = models[model].emulation

    fun getPaperSize(model: Int): PaperSize = models[model].paperSize

    fun getPortSettings(model: Int): String = models[model].portSettings
}
