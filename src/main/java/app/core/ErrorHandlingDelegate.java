/*
 * Implements NetworkErrorHandler by forwarding each of its three methods, with the same arguments,
 * to the graph's network error handler. It fetches that handler through
 * DependencyGraph.accessNetworkErrorHandler on every call. The graph passes it to
 * WorkspaceScriptProvider.
 */
package app.core;

import network.NetworkErrorHandler;
import kotlin.jvm.functions.Function0;

public final class ErrorHandlingDelegate implements NetworkErrorHandler {
	final DependencyGraph graph;

	ErrorHandlingDelegate(DependencyGraph graph) {
		super();
		this.graph = graph;
	}

	@Override
	public <T> io.reactivex.SingleTransformer<T, T> applyCompletableErrorHandling(boolean retryAndBackoff, Function0<String> errorMessageFunc) {
		return DependencyGraph.accessNetworkErrorHandler(graph).applyCompletableErrorHandling(retryAndBackoff, errorMessageFunc);
	}

	@Override
	public <T> io.reactivex.SingleTransformer<T, T> applyDefaultObservableErrorHandling() {
		return DependencyGraph.accessNetworkErrorHandler(graph).applyDefaultObservableErrorHandling();
	}

	@Override
	public io.reactivex.CompletableTransformer applyObservableErrorHandling(boolean retryAndBackoff, Function0<String> errorMessageFunc) {
		return DependencyGraph.accessNetworkErrorHandler(graph).applyObservableErrorHandling(retryAndBackoff, errorMessageFunc);
	}
}
