/*
 * Supplies a Retrofit to Dagger. Each get call pulls an OkHttpClient and an ApiConfig from the
 * stored providers and passes both to NetworkModule.INSTANCE.provideRetrofit. The static
 * provideRetrofit lets a caller that already holds both values skip the providers, and create
 * builds the factory from the providers.
 */
package com.milanix.musicplayer.di;

import com.milanix.musicplayer.data.remote.ApiConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<ApiConfig> apiConfigProvider;

  public NetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> clientProvider,
      Provider<ApiConfig> apiConfigProvider) {
    this.clientProvider = clientProvider;
    this.apiConfigProvider = apiConfigProvider;
  }

  @Override
  public Retrofit get() {
    return provideRetrofit(clientProvider.get(), apiConfigProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(
      Provider<OkHttpClient> clientProvider, Provider<ApiConfig> apiConfigProvider) {
    return new NetworkModule_ProvideRetrofitFactory(clientProvider, apiConfigProvider);
  }

  public static Retrofit provideRetrofit(OkHttpClient client, ApiConfig apiConfig) {
    // checkNotNullFromProvides throws if the module method returns null, so a null Retrofit fails
    // here rather than later where it is used.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(client, apiConfig));
  }
}
