package com.evberix.dashdog.ui.cockpit
