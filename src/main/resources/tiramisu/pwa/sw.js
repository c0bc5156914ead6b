// Service worker of the Tiramisu web app: requests go to the server as they are, so the app can be
// installed; there is nothing to show offline, because every answer comes from the local agent.
self.addEventListener('fetch', event => event.respondWith(fetch(event.request)));
