/*
 * Lists remote apps in a RecyclerView. On click it launches an app that is already installed, or
 * downloads its APK and opens the system installer. Binding loads each icon with Picasso and
 * highlights the card that last took focus, which is tracked in selectedPosition. Downloads run on
 * one background thread, and their progress callbacks are posted by the click handler to the main
 * thread to drive a progress overlay in the host Activity.
 */
package max.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.io.File
import java.util.concurrent.Executors

class AppsAdapter(
    private val context: Context,
    private val apps: List<AppModel>
) : RecyclerView.Adapter<AppsAdapter.AppViewHolder>() {

    /**
     * One worker thread, so downloads run one after another and never write temp.apk at the same
     * time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var selectedPosition = -1

    inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgIcon: ImageView = view.findViewById(R.id.imgIcon)
        val txtName: TextView = view.findViewById(R.id.txtName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app, parent, false)
        return AppViewHolder(v)
    }

    override fun getItemCount() = apps.size

    /**
     * onProgress is called from the worker thread, and onComplete runs once per call from the
     * finally block, whether the installer was opened or every URL failed.
     */
    private fun downloadAndInstall(
        apkUrl: String,
        onProgress: (Int) -> Unit,
        onComplete: () -> Unit
    ) {
        executor.execute {
            try {
                // Lista de URLs candidatas (a original e, se for HTTP, a mesma com HTTPS; nunca volta para HTTP)
                val candidates = mutableListOf<String>(apkUrl)

                if (apkUrl.startsWith("http://")) {
                    candidates.add(apkUrl.replaceFirst("http://", "https://"))
                }

                // remove duplicatas mantendo ordem
                val unique = candidates.distinct()

                // Every download goes to the same temp.apk in the app's external files directory,
                // replacing the previous file.
                val cacheFile = File(context.getExternalFilesDir(null), "temp.apk")

                var lastError: Throwable? = null
                for (url in unique) {
                    try {
                        NetworkClient.downloadToFile(url, cacheFile, onProgress)
                        // se baixou, tenta instalar
                        installApk(cacheFile)
                        // Returning from the lambda still runs the finally block, so onComplete
                        // hides the overlay after the installer opens.
                        return@execute
                    } catch (t: Throwable) {
                        lastError = t
                        // tenta próxima opção (HTTPS)
                        continue
                    }
                }

                // se chegou aqui, nenhuma deu certo
                throw (lastError ?: IllegalStateException("Falha no download"))
            } catch (e: Exception) {
                e.printStackTrace()
                // The toast is posted to the main looper because this code runs on the executor
                // thread.
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, "Falha no download", Toast.LENGTH_LONG).show() }
            } finally {
                onComplete()
            }
        }
    }

    private fun installApk(file: File) {
        // The authority is the app's package name plus .provider, so a FileProvider with that
        // authority has to be declared for this call to succeed.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK lets the
            // activity start from a Context that may not be an Activity.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is what yields false.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun launchApp(packageName: String) {
        val pm = context.packageManager
        val launchIntent = pm.getLaunchIntentForPackage(packageName)
        // A package with no launcher entry yields null, and the click then does nothing.
        if (launchIntent != null) context.startActivity(launchIntent)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        holder.txtName.text = app.name
        Picasso.get().load(app.iconUrl).into(holder.imgIcon)

        // Destaque inicial para card selecionado
        if (position == selectedPosition) {
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_up))
            holder.itemView.elevation = 12f
            holder.itemView.translationZ = 12f
        } else {
            holder.itemView.clearAnimation()
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            holder.itemView.elevation = 0f
            holder.itemView.translationZ = 0f
        }

        // Foco TV/navegação
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // adapterPosition is read when focus arrives, so it reflects moves made after
                // binding.
                selectedPosition = holder.adapterPosition
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_up))
                v.elevation = 12f
                v.translationZ = 12f
            } else {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_down))
                v.elevation = 0f
                v.translationZ = 0f
            }
        }

        // Clique com loading ideal
        holder.itemView.setOnClickListener {
            if (isAppInstalled(app.packageName)) {
                launchApp(app.packageName)
            } else {
                // If the context is not an Activity, all three views are null, the overlay steps
                // are skipped, and the download still runs.
                val activity = context as? Activity
                val progressLayout = activity?.findViewById<View>(R.id.progressContainer)
                val progressBar = activity?.findViewById<ProgressBar>(R.id.circularProgress)
                val progressText = activity?.findViewById<TextView>(R.id.progressText)

                // Exibe loading
                progressLayout?.visibility = View.VISIBLE
                progressLayout?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in))
                progressBar?.visibility = View.VISIBLE
                progressText?.text = "0%"

                // Both callbacks arrive on the executor thread, so each one posts its UI work to
                // the main looper.
                downloadAndInstall(app.apkUrl, { percent ->
                    // Atualiza progresso no UI thread
                    Handler(Looper.getMainLooper()).post {
                        progressText?.text = "$percent%"
                        // At 100 the spinner is hidden, but the text stays until onComplete hides
                        // the whole overlay.
                        if (percent >= 100) {
                            progressBar?.visibility = View.GONE
                        }
                    }
                }, {
                    // Esconde loading ao concluir
                    Handler(Looper.getMainLooper()).post {
                        progressLayout?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out))
                        progressLayout?.visibility = View.GONE
                    }
                })
            }
        }
    }
}
