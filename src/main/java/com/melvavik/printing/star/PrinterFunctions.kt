package com.melvavik.printing.star

import android.graphics.Bitmap
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt

object PrinterFunctions {

    /**
     * Raster commands that print [source] scaled to [paperSize] dots, then cut the paper.
     * The command builder encodes the raster for the emulation; with [compressionEnable] the
     * image is sent without dithering, which keeps runs of equal dots that the printer compresses.
     */
    fun createRasterData(
        emulation: StarIoExt.Emulation,
        source: Bitmap,
        paperSize: Int,
        compressionEnable: Boolean
    ): ByteArray {
        val builder = StarIoExt.createCommandBuilder(emulation)
        builder.beginDocument()
        builder.appendBitmap(source, !compressionEnable, paperSize, true)
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed)
        builder.endDocument()
        return builder.commands
    }
}
