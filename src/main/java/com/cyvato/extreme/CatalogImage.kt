/*
 * Shows a catalog image loaded with Coil and keeps a fallback, either the app logo or a text
 * label, visible until an image arrives. A string model is normalized first. Four pieces of
 * remembered state (attempt, hasError, retryableError, hasImage) are keyed to that normalized
 * model. The load callbacks write to this state, and a LaunchedEffect reads it to schedule
 * retries. Each retry bumps attempt, which rebuilds the request so AsyncImage loads again.
 */
package com.cyvato.extreme

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay
import java.io.IOException
import javax.net.ssl.SSLException

/**
 * Catalog image that retries transient network failures and shows a fallback
 * (app logo or text) while no image is available.
 */
@Composable
fun CatalogImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    backgroundColor: Color = Color(0xFF202126),
    fallbackToAppLogo: Boolean = false,
) {
    val context = LocalContext.current
    val normalizedModel = remember(model) {
        val value = model as? String ?: return@remember model
        value.trim().replace("&amp;", "&").let { normalized ->
            if (normalized.startsWith("//")) "https:$normalized" else normalized
        }
    }

    // All four states are keyed to the normalized model, so a new URL resets them and gets a fresh
    // retry budget.
    var attempt by remember(normalizedModel) { mutableIntStateOf(0) }
    var hasError by remember(normalizedModel) { mutableStateOf(false) }
    var retryableError by remember(normalizedModel) { mutableStateOf(false) }
    var hasImage by remember(normalizedModel) { mutableStateOf(false) }

    // The effect restarts whenever hasError or attempt changes. After the first retryable failure
    // it waits 1.5 s, and after the second it waits 3 s. At attempt 2 it stops retrying.
    LaunchedEffect(normalizedModel, hasError, attempt) {
        if (hasError && retryableError && attempt < 2) {
            delay((attempt + 1) * 1_500L)
            hasError = false
            attempt += 1
        }
    }

    // Putting attempt in the parameters makes each retry a distinct request. Passing
    // memoryCacheKey = null keeps that parameter out of the memory cache key.
    val request = remember(normalizedModel, attempt) {
        ImageRequest.Builder(context)
            .data(normalizedModel)
            .crossfade(150)
            .setParameter("catalogAttempt", attempt, memoryCacheKey = null)
            .build()
    }

    Box(
        modifier = modifier.background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        // The fallback is drawn before AsyncImage inside the Box, so a loaded image covers it. In
        // logo mode the logo stays until a load succeeds, even after an error.
        if (fallbackToAppLogo && !hasImage) {
            Image(
                painter = painterResource(R.drawable.logo_red),
                contentDescription = "Logo do aplicativo",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(7.dp),
                contentScale = ContentScale.Fit,
            )
        } else if (!fallbackToAppLogo && (hasError || normalizedModel == null || normalizedModel == "")) {
            // A null or blank description falls back to the default label.
            Text(
                text = contentDescription.orEmpty().ifBlank { "Imagem indisponível" },
                modifier = Modifier.padding(8.dp),
                color = Color(0xFFBFC0C5),
                fontSize = 12.sp,
                maxLines = 3,
            )
        }

        // No load is attempted for a null or empty model.
        if (normalizedModel != null && normalizedModel != "") {
            // Only IOExceptions that are not SSLExceptions are marked retryable. Setting hasError
            // then triggers the retry effect.
            AsyncImage(
                model = request,
                contentDescription = contentDescription,
                imageLoader = CatalogImages.get(context),
                modifier = Modifier.fillMaxSize(),
                onSuccess = {
                    hasError = false
                    hasImage = true
                },
                onError = { errorState ->
                    hasImage = false
                    retryableError = errorState.result.throwable is IOException &&
                        errorState.result.throwable !is SSLException
                    hasError = true
                    Log.w(
                        "CatalogImage",
                        "Image failed: ${errorState.result.throwable.javaClass.simpleName}",
                    )
                },
                contentScale = contentScale,
            )
        }
    }
}
