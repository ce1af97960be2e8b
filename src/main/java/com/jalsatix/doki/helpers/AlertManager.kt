/*
 * Builds preconfigured AlertDialog.Builder instances and returns them unshown, so callers can add
 * more settings before calling create() or show(). The overloads come in pairs, one taking literal
 * Strings and one taking string resource ids, and each step adds to the last: title and message,
 * then a positive button, then a negative button. The seven-argument overloads call the
 * five-argument ones and append only the negative button, so any change to the five-argument
 * versions carries into them. buildProgress is separate and returns a builder with a progress
 * layout that the user cannot dismiss.
 */
package com.jalsatix.doki.helpers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.jalsatix.doki.R

class AlertManager{
    companion object {
        fun buildAlert(context:Context, title:String, message:String): AlertDialog.Builder {
            val builder =AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
            return builder;
        }
        /**
         * Int arguments are string resource ids for the builder to resolve, not literal numbers to
         * display.
         */
        fun buildAlert(context:Context, title:Int, message:Int): AlertDialog.Builder {
            val builder =AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
            return builder;
        }

        /**
         * The positive button gets a fixed literal label rather than a resource id, unlike the
         * title and message passed in.
         */
        fun buildAlert(context:Context, title:Int, message:Int, positiveListener:DialogInterface.OnClickListener): AlertDialog.Builder {
            val builder =AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("\u041e\u043a", positiveListener)
            return builder;
        }

        fun buildAlert(context:Context, title:String, message:String, positiveListener:DialogInterface.OnClickListener): AlertDialog.Builder {
            val builder =AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("\u041e\u043a", positiveListener)
            return builder;
        }

        /**
         * The caller supplies the positive label; an AlertDialog button dismisses the dialog after
         * its listener runs.
         */
        fun buildAlert(context:Context, title:String, message:String, positiveButton:String, positiveListener:DialogInterface.OnClickListener): AlertDialog.Builder {
            val builder =AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, positiveListener)
            return builder;
        }

        fun buildAlert(context:Context, title:Int, message:Int, positiveButton:Int, positiveListener:DialogInterface.OnClickListener): AlertDialog.Builder {
            val builder =AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, positiveListener)
            return builder;
        }


        /**
         * Reuses the five-argument String overload, so the title, message and positive button are
         * set there, and this method adds only the negative button.
         */
        fun buildAlert(context:Context, title:String, message:String, positiveButton:String, positiveListener:DialogInterface.OnClickListener, negativeButton:String, negativeListener:DialogInterface.OnClickListener): AlertDialog.Builder {
            val builder = buildAlert(context, title, message,  positiveButton,  positiveListener)
                .setNegativeButton(negativeButton, negativeListener)
            return builder;
        }

        /**
         * Same layering as the String version, with every text given as a resource id.
         */
        fun buildAlert(context:Context, title:Int, message:Int, positiveButton:Int, positiveListener:DialogInterface.OnClickListener, negativeButton:Int, negativeListener:DialogInterface.OnClickListener): AlertDialog.Builder {
            val builder = buildAlert(context, title, message,  positiveButton,  positiveListener)
                .setNegativeButton(negativeButton, negativeListener)
            return builder;
        }

        /**
         * setCancelable(false) stops the back key and outside taps from closing the dialog, so the
         * caller must keep the created dialog and dismiss it in code.
         */
        fun buildProgress(context:Context): AlertDialog.Builder {
            val builder =AlertDialog.Builder(context)
                .setView(R.layout.progress_content)
                .setCancelable(false)
            return builder;
        }

    }
}
